/*
 * Frame holder of one FrameType that hands out its fields in order. index is its place in
 * MethodFrameInfo.values, or negative for templates, and slot, -1 until set, is the local holding
 * it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class FrameValue {

    public final FrameType type;
    final int index;
    public final Label label;
    public int slot;
    private int used;

    public FrameValue(FrameType type, int index, Label label) {
        this.type = type;
        this.index = index;
        this.label = label;
        this.slot = -1;
        this.used = 0;
    }

    public FrameValue(FrameType type, int index) {
        this(type, index, new Label());
    }

    public final int allocate() {
        // With limit 4 the calls return 0, 1, 2, 3 and then -1 on every later call.
        return this.used == this.type.limit ? -1 : this.used++;
    }

}
