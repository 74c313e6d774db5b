/*
 * Sends a fire-and-forget report for an analytic code. ra queues a task on a bounded executor with
 * one daemon worker; the task reads serviceId and baseUrl from a properties file in the given
 * directory, cached by modification time, and sends a GET to agent/report under baseUrl, with
 * serviceId and the code as request headers. Failures at any step are swallowed or become false or
 * null.
 */
package com.welbezo.bugtale.agent.ta;

import com.welbezo.bugtale.agent.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AA {

    /**
     * Modification time of the last config parsed successfully; while it is still 0, a file
     * reporting lastModified 0 matches it and gets the null cache.
     */
    private static volatile long cachedTimestamp = 0L;
    private static volatile String[] cachedConfig = null;
    protected static volatile int threadCounter = 1;
    private static final ThreadPoolExecutor executor;

    static {
        // Zero core threads and a 5 second keep-alive let the single worker exit when idle; the
        // queue holds at most 20 pending reports.
        executor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20), new ReportThreadFactory());
    }

    public static void ra(final String configPath, final int analyticCode) {
        try {
            // A rejected submission, such as with 20 reports already queued, throws here and is
            // dropped by the outer catch.
            executor.submit(new Runnable() {
                public final void run() {
                    try {
                        // The boolean result is discarded, and any exception from loading or
                        // sending ends here.
                        AA.sendReport(configPath, analyticCode);
                    } catch (Throwable ex) {
                        // reporting is best-effort
                    }
                }
            });
        } catch (Throwable ex) {
            // reporting is best-effort
        }
    }

    protected static boolean sendReport(String configPath, int analyticCode) throws IOException {
        String[] credentials = loadConfig(configPath);
        if (credentials != null && credentials.length >= 2) {
            String serviceId = credentials[0].trim();
            String baseUrl = credentials[1].trim();
            // baseUrl is joined without a separator, so without a trailing slash the path runs
            // straight into its last segment.
            URL url = new URL(baseUrl + "agent/report");
            URLConnection connection = null;
            HttpURLConnection c = null;
            InputStream stream = null;

            boolean result;
            try {
                connection = url.openConnection();
                if (connection != null && connection instanceof HttpURLConnection) {
                    c = (HttpURLConnection) connection;
                    c.addRequestProperty("serviceId", serviceId);
                    c.addRequestProperty("analyticCode", Integer.toString(analyticCode));
                    c.setDoInput(true);
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setRequestMethod("GET");
                    c.setUseCaches(false);
                    // Opening the input stream sends the request; the body is never read, and an
                    // HTTP error status makes this throw IOException.
                    stream = c.getInputStream();
                    // The finally block still closes the stream and disconnects before this
                    // returns.
                    return true;
                }

                result = false;
            } finally {
                if (stream != null) {
                    stream.close();
                }

                if (c != null) {
                    c.disconnect();
                }

            }

            return result;
        } else {
            return false;
        }
    }

    private static String[] loadConfig(String configPath) {
        // The second file name is tried only when the first can't be read.
        File file = new File(configPath, "collector.properties");
        if(!file.canRead()){
            file = new File(configPath, "takipi.properties");
        }
        if (!file.canRead()) {
            return null;
        } else {
            long timestamp = file.lastModified();

            String[] result;
            // An unchanged modification time reuses the cached values without reopening the file.
            if (timestamp == cachedTimestamp) {
                return cachedConfig;
            } else {
                FileInputStream stream = null;

                String[] missing;
                try {
                    stream = new FileInputStream(file);
                    Properties properties = new Properties();
                    properties.load(stream);
                    // Missing or empty values return null and leave the cache untouched, so the
                    // next call reads the file again.
                    if (!properties.containsKey("serviceId") || !properties.containsKey("baseUrl")) {
                        missing = null;
                        return missing;
                    }

                    String[] values = new String[]{properties.getProperty("serviceId"), properties.getProperty("baseUrl")};

                    for (int i = 0; i < 2; ++i) {
                        String value = values[i];
                        if (value == null || value.isEmpty()) {
                            result = null;
                            return result;
                        }
                    }

                    // Writing the values before the timestamp means a reader that sees the new
                    // timestamp also sees the matching values.
                    cachedConfig = values;
                    cachedTimestamp = timestamp;
                    result = values;
                } catch (Exception e) {
                    result = null;
                    return result;
                } finally {
                    IOUtil.closeQuietly(stream);
                }

                return result;
            }
        }
    }

    public static class ReportThreadFactory implements ThreadFactory {

        protected ReportThreadFactory() {
        }

        public Thread newThread(Runnable runnable) {
            // Daemon threads don't keep the JVM alive while a report is pending.
            Thread thread = new Thread(runnable, "Bugtale-AART-" + Integer.toString(AA.threadCounter++));
            thread.setDaemon(true);
            return thread;
        }
    }
}
