/*
 * Adds a name to an InstrumentHandle, and toString appends it after namespace and id with one
 * space.
 */
package com.welbezo.bugtale.agent.instrument;

public abstract class NamedInstrumentHandle
    extends InstrumentHandle {
    private final String name;

    public NamedInstrumentHandle(String namespace, String id, long handle, String name) {
        super(namespace, id, handle);
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.name;
    }
}
