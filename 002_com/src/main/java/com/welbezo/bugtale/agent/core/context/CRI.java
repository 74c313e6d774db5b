package com.welbezo.bugtale.agent.core.context;

/**
 * Log call recording limits handed to the log weavers: how many messages to keep and the lowest level recorded.
 */
public class CRI {
    private final int maxMessageCount;
    private final int minLogLevel;

    public CRI(int maxMessageCount, int minLogLevel) {
        this.maxMessageCount = maxMessageCount;
        this.minLogLevel = minLogLevel;
    }

    public int getMaxMessageCount() {
        return maxMessageCount;
    }

    public int getMinLogLevel() {
        return minLogLevel;
    }
}
