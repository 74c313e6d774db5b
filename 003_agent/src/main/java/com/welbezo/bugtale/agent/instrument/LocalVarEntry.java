/*
 * One row of a method's locals table: slot index, type code, scope, and where the value sits in
 * the frame's value list.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalVarEntry {

    public final int index;
    public final byte type;
    public final int start;
    public final int end;
    public final String name;
    public final LocalVarRange range;
    public final int fieldIndex;

    public LocalVarEntry(int idxL, String name, byte type, int start, int end, LocalVarRange range, int fieldIndex) {
        this.index = idxL;
        this.name = name;
        this.type = type;
        this.start = start;
        this.end = end;
        this.range = range;
        this.fieldIndex = fieldIndex;
    }

    // Value index in the upper bits, field index in the lowest two bits.
    int encodeIndex(int valueSize) {
        // A non-negative offset is counted from the end. With valueSize 10, offset 2 and
        // fieldIndex 1 this gives 7 << 2 | 1 = 29. A negative offset stays as is, so offset -1
        // with fieldIndex 3 gives -4 | 3 = -1.
        int vIdx = this.range.offset < 0 ? this.range.offset : valueSize - 1 - (this.range.offset);
        return vIdx << 2 | this.fieldIndex & 3;
    }
}
