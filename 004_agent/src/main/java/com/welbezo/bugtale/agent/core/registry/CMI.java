/*
 * Keeps a map from a jar string to a ContextConfig built from a hash and a stripped flag; adding
 * the same jar again replaces the earlier entry.
 */
package com.welbezo.bugtale.agent.core.registry;

import com.welbezo.bugtale.agent.instrument.ContextConfig;

import java.util.HashMap;
import java.util.Map;

public class CMI {
    private final Map<String, ContextConfig> entries = new HashMap<String, ContextConfig>();

    /**
     * Returns the live map itself, so changes made by callers show up here.
     */
    public Map<String, ContextConfig> gmtcm() {
        return entries;
    }

    public void aci(String jar, long hash, boolean stripped) {
        entries.put(jar, new ContextConfig(hash, stripped));
    }
}
