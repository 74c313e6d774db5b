package com.welbezo.bugtale.agent.a.i;

import java.util.Map;

/**
 * Handed in as the context of a LogFace pass (ConfigClassTransformer): the LogFace configurations
 * by method identifier (name + descriptor).
 */
public class LFI {
    private final Map methodConfigs;

    public LFI(Map methodConfigs) {
        this.methodConfigs = methodConfigs;
    }

    public Map getMethodConfigs() {
        return methodConfigs;
    }
}
