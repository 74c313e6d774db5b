/*
 * Ties a LocalVarDescriptor to an offset and a label, and hands out indexes 0 to max - 1 through
 * nextIndex.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class LocalVarRange {

    public final LocalVarDescriptor descriptor;
    final int offset;
    public final Label label;
    public int listIndex;
    private int counter;

    public LocalVarRange(LocalVarDescriptor descriptor, int offset, Label label) {
        this.descriptor = descriptor;
        this.offset = offset;
        this.label = label;
        // listIndex stays -1 until other code assigns it.
        this.listIndex = -1;
        this.counter = 0;
    }

    public LocalVarRange(LocalVarDescriptor descriptor, int offset) {
        this(descriptor, offset, new Label());
    }

    public final int nextIndex() {
        // Once max indexes have been handed out, every further call returns -1. With max 0, even
        // the first call returns -1.
        if (this.counter == this.descriptor.max) {
            return -1;
        } else {
            return this.counter++;
        }
    }
}
