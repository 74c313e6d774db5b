/*
 * Immutable holder of an index, a long value, a name and a size, all fixed by the constructor.
 */
package com.welbezo.bugtale.agent.instrument;

public final class HookDescriptor {

    public final int index;

    public final long value;

    public final String name;

    public final int size;

    public HookDescriptor(int index, long value, String name, int size) {
        this.index = index;
        this.value = value;
        this.name = name;
        this.size = size;
    }

}
