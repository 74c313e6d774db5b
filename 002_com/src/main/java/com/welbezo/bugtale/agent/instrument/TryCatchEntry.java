/*
 * Holds one try-catch block so it can be sorted and later replayed through emit. The ordering puts
 * a block nested inside another before the enclosing one, because the JVM searches the exception
 * table in order and uses the first entry that matches.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Represents a try-catch block entry with its label ranges.
 */
public final class TryCatchEntry implements Comparable {
    private Label start;
    private Label end;
    private Label handler;
    private String type;

    public TryCatchEntry(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public void emit(MethodVisitor mv) {
        mv.visitTryCatchBlock(start, end, handler, type);
    }

    /**
     * Example: with outer 0-20 and inner 5-10, neither block starts past the other's end, and
     * startDiff 0-5 = -5 puts inner first. Equal starts put the shorter end first, and disjoint
     * blocks sort by position.
     */
    private int compareRange(TryCatchEntry other) {
        if (this.start.getOffset() > other.end.getOffset()) {
            return 1;
        }
        if (other.start.getOffset() > this.end.getOffset()) {
            return -1;
        }
        int startDiff = other.start.getOffset() - this.start.getOffset();
        if (startDiff != 0) {
            return startDiff;
        }
        return this.end.getOffset() - other.end.getOffset();
    }

    @Override
    public int compareTo(Object other) {
        return compareRange((TryCatchEntry) other);
    }
}
