package com.welbezo.bugtale.agent.report;

import java.util.concurrent.ThreadFactory;

/**
 * Creates named daemon threads for sending reports.
 */
public class ReportThreadFactory implements ThreadFactory {
    protected ReportThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r,
                new StringBuilder("Takipi-AART-").append(Integer.toString(ReportSender.threadCounter++)).toString());
        thread.setDaemon(true); // We don't want the threads to prevent JVM exit
        return thread;
    }
}
