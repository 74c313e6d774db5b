/*
 * Holds one try-catch entry, replays it to a visitor with emitTo, and orders entries by the
 * bytecode offsets of their labels.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class TryCatchBlock implements Comparable{

    private Label start;
    private Label end;
    private Label handler;
    private String type;

    public TryCatchBlock(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public final void emitTo(MethodVisitor visitor) {
        visitor.visitTryCatchBlock(start, end, handler, type);
    }

    /**
     * Disjoint ranges sort by position. Overlapping ones put the later start first and, for equal
     * starts, the earlier end first, so inner ranges come before outer ones. Example: inner 10..20
     * against outer 0..50 overlaps and gives 0 - 10 = -10, so the inner range sorts first.
     */
    @Override
    public final int compareTo(Object res) {

        TryCatchBlock that = (TryCatchBlock)res;

        int result = 0;

        if (this.start.getOffset() > that.end.getOffset()) {
            result = 1;
        } else if (that.start.getOffset() > this.end.getOffset()) {
            result = -1;
        } else {
            result = that.start.getOffset() - this.start.getOffset();
            if (result == 0) {
                result = this.end.getOffset() - that.end.getOffset();
            }
        }

        return result;
    }
}
