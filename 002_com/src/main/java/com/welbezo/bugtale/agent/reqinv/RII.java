package com.welbezo.bugtale.agent.reqinv;

import java.util.Map;

/**
 * Request invocation info: the counter ids of the methods to count, per method key.
 */
public class RII {
    private final Map counterIds;

    public RII(Map counterIds) {
        this.counterIds = counterIds;
    }

    public Map grtim() {
        return counterIds;
    }
}
