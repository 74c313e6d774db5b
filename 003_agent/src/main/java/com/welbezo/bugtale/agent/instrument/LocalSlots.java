/*
 * Holds a fixed array of twelve object slots, which reset clears to null.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalSlots {
    public final Object[] slots = new Object[12];

    public final void reset() {
        for(int i = 0; i < 12; ++i) {
            this.slots[i] = null;
        }
    }
}
