/*
 * Wraps selected method calls in probe code. Before each call whose owner, name and descriptor
 * appear in the context's instrumented calls, it emits a probe and surrounds the call with a
 * catch-all try block. The normal path emits exit code and jumps over the handler, while the
 * handler emits catch-mode exit code and rethrows. A running instruction counter, advanced in
 * visitPreInsn and by every emitter, lets each inserted range be stored as index pairs in a
 * RangeTable added to the method's spans.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodCallVisitor extends MethodVisitor {

    private final RangeTable tracker;

    private final MethodContext methodData;

    private int insnIndex;

    public MethodCallVisitor(MethodContext methodData) {
        super(Opcodes.ASM7, methodData.getVisitor());
        this.methodData = methodData;
        this.tracker = new RangeTable(methodData.getMethodName(), methodData.getDescriptor());
        methodData.getMethodSpans().add(tracker);
        // Starts at -1 so the first visitPreInsn brings the counter to index 0.
        this.insnIndex = -1;
    }

    // ------------------------------------------------------------------------
    // Overridden Visitor Methods
    // ------------------------------------------------------------------------

    @Override
    public final void visitPreInsn(int instruction, int position) {
        super.visitPreInsn(instruction, position);
        insnIndex++;
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (methodData.getInstrumentedCalls().contains(owner + name + descriptor)) {
            final Label startLabel = new Label();
            final Label endLabel = new Label();
            final Label handlerLabel = new Label();
            final Label exitLabel = new Label();
            // Emit probe code before the call
            final int startIndex = this.insnIndex;
            this.insnIndex = methodData.probeEmitter.emitProbe(startIndex, this.mv, methodData.getMethodName(), methodData.getDescriptor());
            // The first pair covers only the probe code emitted before the call.
            tracker.addPair(startIndex, this.insnIndex);
            // Start of the protected call
            this.mv.visitLabel(startLabel);
            // Pass through original
            this.insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            final int callIndex = this.insnIndex;
            this.insnIndex = computeSlot(callIndex, false);

            // Jump to the end and skip the handler
            this.insnIndex++;
            mv.visitJumpInsn(Opcodes.GOTO, exitLabel);
            // Add Exception Handler
            mv.visitTryCatchBlock(startLabel, endLabel, handlerLabel, null);
            // Add Fault Handler code mark
            mv.visitLabel(endLabel);
            mv.visitLabel(handlerLabel);

            this.insnIndex = computeSlot(callIndex, true);

            // Rethrow the caught throwable
            this.insnIndex++;
            mv.visitInsn(Opcodes.ATHROW);
            // The second pair spans from the original call through the handler's ATHROW.
            tracker.addPair(callIndex, this.insnIndex);
            // Exit point
            mv.visitLabel(exitLabel);

        } else {
            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
        // Both branches added one for the original call. Stepping back here cancels that, so the
        // net shift is only the inserted instructions.
        insnIndex--;
    }

    private int computeSlot(int index, boolean isCatch) {
        return this.methodData.probeEmitter.emitExit(index, this.mv, isCatch);
    }
}
