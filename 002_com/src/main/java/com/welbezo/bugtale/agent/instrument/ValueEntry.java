package com.welbezo.bugtale.agent.instrument;

final class ValueEntry {

    final int slot;
    final long value;

    private ValueEntry(int slot, long value) {
        this.slot = slot;
        this.value = value;
    }

    static ValueEntry of(int slot, long value) {
        return new ValueEntry(slot, value);
    }
}
