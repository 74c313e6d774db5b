package com.welbezo.bugtale.agent.context;

import java.util.Map;

/**
 * Entries grouped per class, handed to the map-driven transform.
 */
public class GroupedEntries {
    private final Map groups;

    public GroupedEntries(Map groups) {
        this.groups = groups;
    }

    public Map getGroups() {
        return groups;
    }
}
