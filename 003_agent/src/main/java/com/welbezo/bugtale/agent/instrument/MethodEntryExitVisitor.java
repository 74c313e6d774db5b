/*
 * Brackets a whole method body with probes. visitCode emits a guarded entry probe and then marks
 * the start of a catch-all range, and each return instruction is preceded by guarded normal-exit
 * code. visitMaxs, arriving after the last instruction, closes the range and appends a handler
 * that runs guarded catch-mode exit code, resets the thread's exception address and rethrows. Each
 * inserted block's instruction-index range goes into a RangeTable registered with the method
 * spans.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodEntryExitVisitor extends MethodVisitor {

    /**
     * The beginning of the exception handler's scope (inclusive).
     */
    private Label startLabel;

    /**
     * The end of the exception handler's scope (exclusive).
     */
    private Label endLabel;

    /**
     * The beginning of the exception handler's code.
     */
    private Label handlerLabel;

    private final int frameSize;

    private final RangeTable tracker;

    private final MethodContext methodData;

    private int insnIndex;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public MethodEntryExitVisitor(MethodContext methodData) {
        super(Opcodes.ASM7, methodData.getVisitor());
        this.methodData = methodData;
        this.startLabel = new Label();
        this.endLabel = new Label();
        this.handlerLabel = new Label();
        this.tracker = new RangeTable(methodData.getMethodName(), methodData.getDescriptor());
        if (methodData.getMethodSpans() != null) methodData.getMethodSpans().add(tracker);
        // Computed once from levelEmitter, so withSlot must run on the context before this
        // constructor. The same size is passed to every guard.
        this.frameSize = methodData.levelEmitter.computeFrameSize(methodData);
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
    public final void visitCode() {
        super.visitCode();
        this.insnIndex++;
        final Label exitLabel = new Label();
        final int startIndex = this.insnIndex;
        // emitGuard and emitGuardLabel bracket the probe with exitLabel as their shared target,
        // and each returns the updated instruction index.
        this.insnIndex = InstrumentUtil.emitGuard(this.mv, this.insnIndex, this.frameSize, exitLabel);
        {
            this.insnIndex = methodData.probeEmitter.emitProbe(startIndex, this.mv, methodData.getMethodName(), methodData.getDescriptor());
        }
        this.insnIndex = InstrumentUtil.emitGuardLabel(this.mv, this.insnIndex, this.frameSize, exitLabel);
        tracker.addPair(startIndex, this.insnIndex);
        // startLabel is placed after the entry probe, so the probe itself lies outside the
        // protected range.
        mv.visitLabel(this.startLabel);
        // Offsets the increment made at the start of visitCode.
        this.insnIndex--;
    }

    @Override
    public final void visitInsn(int opcode) {
        switch (opcode) {
            case Opcodes.IRETURN:
            case Opcodes.LRETURN:
            case Opcodes.FRETURN:
            case Opcodes.DRETURN:
            case Opcodes.ARETURN:
            // Exit code goes before every return opcode, so it runs with the return value already
            // on the operand stack. ATHROW is not matched here and falls to the appended handler
            // instead.
            case Opcodes.RETURN: {
                final Label exitLabel = new Label();
                final int startIndex = this.insnIndex;
                this.insnIndex = InstrumentUtil.emitGuard(this.mv, this.insnIndex, this.frameSize, exitLabel);
                this.insnIndex = computeSlot(startIndex, false);
                this.insnIndex = InstrumentUtil.emitGuardLabel(this.mv, this.insnIndex, this.frameSize, exitLabel);
                tracker.addPair(startIndex, this.insnIndex);
                break;
            }
        }
        super.visitInsn(opcode);
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        insnIndex++;
        // visit the last try catch block
        this.mv.visitTryCatchBlock(this.startLabel, this.endLabel, this.handlerLabel, null);
        // Add Fault Handler code mark
        mv.visitLabel(this.endLabel);
        mv.visitLabel(this.handlerLabel);
        // Guard
        Label guardInternalLabel = new Label();
        int startIndex = this.insnIndex;
        // The handler path mirrors the return path but calls emitExit with isCatch true.
        this.insnIndex = InstrumentUtil.emitGuard(this.mv, this.insnIndex, this.frameSize, guardInternalLabel);
        this.insnIndex = computeSlot(startIndex, true);
        this.insnIndex = InstrumentUtil.emitGuardLabel(this.mv, this.insnIndex, this.frameSize, guardInternalLabel);
        // reset the exception address to -1
        this.insnIndex += InsnHelper.emitCurrentThread(this.mv);
        this.insnIndex++;
        // The current thread's ExceptionAddress long field is set to -1L before the throwable is
        // rethrown.
        mv.visitLdcInsn(-1L);
        this.insnIndex += InsnHelper.emitPutField(this.mv, RuntimeField.ExceptionAddress);
        // rethrow the caught throwable
        this.insnIndex++;
        mv.visitInsn(Opcodes.ATHROW);
        this.tracker.addPair(startIndex, this.insnIndex);
        // Forwarded last so the writer receives the maxs after the appended handler code.
        super.visitMaxs(maxStack, maxLocals);
    }

    private int computeSlot(int index, boolean isCatch) {
        return methodData.probeEmitter.emitExit(index, this.mv, isCatch);
    }

}
