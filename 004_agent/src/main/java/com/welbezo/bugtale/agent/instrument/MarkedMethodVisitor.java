/*
 * Counts instructions as they pass. Before each one whose zero-based index is in
 * instrumentIndices, it inserts code that writes int zero to CompiledHandlerPrevention and long
 * zero to TwoFaceKey on the current thread. Each inserted block's offset range goes into a
 * RangeTable that the constructor registers in the context's method spans, so the table exists
 * even when no index matches.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;

/**
 * Method visitor that injects twoface sentinel keys into selected instructions.
 */
public final class MarkedMethodVisitor extends MethodVisitor {

    private final List instrumentIndices;
    private int offset;
    private int insnIndex;
    private RangeTable markRecord;

    public MarkedMethodVisitor(MethodContext context, MethodVisitor delegate, List instrumentIndices) {
        super(458752, delegate);
        this.instrumentIndices = instrumentIndices;
        this.insnIndex = -1;
        this.offset = -1;
        this.markRecord = new RangeTable(context.getMethodName(), context.getDescriptor());
        context.getMethodSpans().add(this.markRecord);
    }

    @Override
    public final void visitPreInsn(int opcode, int preInsCount) {
        // Both counters start at -1, so the first instruction has index 0. The offset also grows
        // by each inserted block's instruction count.
        ++this.offset;
        ++this.insnIndex;
        if (this.instrumentIndices.contains(this.insnIndex)) {
            int begin = this.offset;
            this.offset += ProbeCodegen.emitCurrentThread(this.mv);
            this.offset += 1;
            this.mv.visitInsn(89);
            this.offset += 1;
            this.mv.visitInsn(3);
            this.offset += ProbeCodegen.emitPutThreadField(this.mv, ContextField.CompiledHandlerPrevention);
            this.offset += 1;
            this.mv.visitInsn(9);
            this.offset += ProbeCodegen.emitPutThreadField(this.mv, ContextField.TwoFaceKey);
            this.markRecord.addPair(begin, this.offset);
        }
        super.visitPreInsn(opcode, preInsCount);
    }
}
