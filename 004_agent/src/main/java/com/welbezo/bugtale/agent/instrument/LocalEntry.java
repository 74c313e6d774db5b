/*
 * One immutable row of a method's locals table: the JVM index, name, type code, shifted scope
 * positions, and the holder and field that store the value.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalEntry {

    public final int index;
    public final byte type;
    public final int start;
    public final int end;
    public final String name;
    public final FrameValue frameValue;
    public final int fieldIndex;

    public LocalEntry(int index, String name, byte type, int start, int end, FrameValue frame, int fieldIndex) {
        this.index = index;
        this.name = name;
        this.type = type;
        this.start = start;
        this.end = end;
        this.frameValue = frame;
        this.fieldIndex = fieldIndex;
    }

    // list index in the upper bits, field index in the lowest two bits
    int internalIndex(int frameCount) {
        // For example, with three holders, the holder at index 0 with field 1 gives (2 << 2) | 1 =
        // 9, and a template at -1 with field 2 gives -2.
        int listIndex = this.frameValue.getIndex() < 0 ? this.frameValue.getIndex() : frameCount - 1 - this.frameValue.getIndex();
        return ((listIndex) << 2) | (this.fieldIndex & 0x3);
    }
}
