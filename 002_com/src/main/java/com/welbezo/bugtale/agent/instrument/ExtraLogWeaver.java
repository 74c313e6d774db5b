package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

/**
 * Log4j 2 async logger weaving: AsyncLogger.logMessage.
 */
public final class ExtraLogWeaver extends Log4jCorePatcher {

    public ExtraLogWeaver(int modeFlag) {
        super(modeFlag);
    }

    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/apache/logging/log4j/core/async/AsyncLogger",
                "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
    }
}
