package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class TryCatchBlock implements Comparable {

    /**
     * The beginning of the exception handler's scope (inclusive).
     */
    private Label start;

    /**
     * The end of the exception handler's scope (exclusive).
     */
    private Label end;

    /**
     * The beginning of the exception handler's code.
     */
    private Label handler;

    /**
     * The internal name of the type of exceptions handled by the handler, or
     * <tt>null</tt> to catch any exceptions.
     */
    private String type;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public TryCatchBlock(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public final void acceptVisitor(MethodVisitor methodVisitor) {
        methodVisitor.visitTryCatchBlock(this.start, this.end, this.handler, this.type);
    }

    @Override
    public final int compareTo(Object o) {
        final TryCatchBlock other = (TryCatchBlock) o;
        final TryCatchBlock thisBlock = this;
        // Disjoint blocks are ordered by their position.
        if (thisBlock.start.getOffset() > other.end.getOffset()) {
            return 1;
        }
        if (other.start.getOffset() > thisBlock.end.getOffset()) {
            return -1;
        }
        // Nested blocks: the inner block is ordered before the enclosing one.
        int i;
        if ((i = other.start.getOffset() - thisBlock.start.getOffset()) != 0) {
            return i;
        }
        return thisBlock.end.getOffset() - other.end.getOffset();
    }

}
