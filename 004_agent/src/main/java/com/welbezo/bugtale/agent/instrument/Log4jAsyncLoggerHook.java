/*
 * Variant of Log4j2LoggerHook that targets AsyncLogger.logMessage(String, Level, Marker, Message,
 * Throwable) and passes 11 upward; all emit behaviour is inherited.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

/**
 * log4j2 version of the logger async hook.
 */
public final class Log4jAsyncLoggerHook extends Log4j2LoggerHook {

    public Log4jAsyncLoggerHook(int someInt) {
        super(11);
    }

    @Override
    protected final Map getTargetMethodSpecs() {
        return singletonMapOf("org/apache/logging/log4j/core/async/AsyncLogger",
                        "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
    }
}
