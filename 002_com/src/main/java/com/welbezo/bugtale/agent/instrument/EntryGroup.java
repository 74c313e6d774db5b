package com.welbezo.bugtale.agent.instrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EntryGroup {

    private final Map entriesByIndex = new HashMap();
    private int occurrence = 0;

    private EntryGroup() {
    }

    final void addEntry(int index, int slot, long value) {
        List list;
        if ((list = (List) entriesByIndex.get(new Integer(index))) == null) {
            list = new ArrayList();
            entriesByIndex.put(new Integer(index), list);
        }
        list.add(ValueEntry.of(slot, value));
    }

    final void advance() {
        occurrence++;
    }

    final List currentEntries() {
        return (List) entriesByIndex.get(new Integer(occurrence));
    }

    static EntryGroup create() {
        return new EntryGroup();
    }
}
