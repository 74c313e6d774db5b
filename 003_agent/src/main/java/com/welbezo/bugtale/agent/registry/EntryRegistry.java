package com.welbezo.bugtale.agent.registry;

import com.welbezo.bugtale.agent.instrument.ContextSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * EntryRegistry.
 */
public class EntryRegistry {

    /**
     * Registered entries, keyed by type.
     */
    private final Map entries;

    public EntryRegistry() {
        entries = new HashMap();
    }

    /**
     * Gets raw entries map.
     */
    public Map getEntries() {
        return this.entries;
    }

    /**
     * Registers a new entry.
     *
     * @param type type.
     */
    public void addEntry(String type, long offset, boolean isStatic) {
        this.entries.put(type, new ContextSpec(offset, isStatic));
    }

}
