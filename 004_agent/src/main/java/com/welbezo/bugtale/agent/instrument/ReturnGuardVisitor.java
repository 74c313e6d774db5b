package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * This visitor emits a guarded site at the start of the method and a guarded flag
 * update before each return instruction. The method body is covered by a catch-all
 * handler that emits the same flag update, stores -1 as the exception address and
 * rethrows the exception.
 */
public final class ReturnGuardVisitor extends MethodVisitor {

    private final RangeTable scope;
    private final int guardSlot;
    private final MethodContext context;
    private Label startLabel;
    private Label endLabel;
    private Label handlerLabel;
    private int insnIndex;

    public ReturnGuardVisitor(final MethodContext context) {
        super(Opcodes.ASM7, context.getVisitor());
        this.context = context;

        this.startLabel = new Label();
        this.endLabel = new Label();
        this.handlerLabel = new Label();
        this.scope = new RangeTable(context.getMethodName(), context.getDescriptor());

        if(context.getMethodSpans() != null) {
            context.getMethodSpans().add(scope);
        }

        this.guardSlot = context.getDefaultInstrumenter().bindSink(context);
        this.insnIndex = -1;
    }

    /**
     * Advances the instruction index before each visited instruction.
     */
    @Override
    public final void visitPreInsn(final int opcode, final int type) {
        super.visitPreInsn(opcode, type);
        insnIndex++;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        this.insnIndex++;

        final Label l_end = new Label();

        final int start = insnIndex;

        insnIndex = ProbeSupport.emitInstrumentFlagCheck(mv, insnIndex, guardSlot, l_end);
        insnIndex = context.getEntryInstrumenter()
                .emitForSignature(start, mv, context.getMethodName(), context.getDescriptor());
        insnIndex = ProbeSupport.emitFrameLabel(mv, insnIndex, guardSlot, l_end);

        scope.addPair(start, insnIndex);

        mv.visitLabel(startLabel);

        // subtract 1
        this.insnIndex--;
    }

    /**
     * Emits the guarded flag update before each return instruction.
     */
    @Override
    public final void visitInsn(final int opcode) {
        switch(opcode) {
            // return instructions
            case Opcodes.IRETURN:
            case Opcodes.LRETURN:
            case Opcodes.FRETURN:
            case Opcodes.DRETURN:
            case Opcodes.ARETURN:
            case Opcodes.RETURN:
                final Label l_end0 = new Label();

                final int start = insnIndex;
                insnIndex = ProbeSupport.emitInstrumentFlagCheck(mv, insnIndex, guardSlot, l_end0);

                insnIndex = emitReturnRestore(start, false);
                insnIndex = ProbeSupport.emitFrameLabel(mv, insnIndex, guardSlot, l_end0);

                scope.addPair(start, insnIndex);
            default:
        }

        super.visitInsn(opcode);
    }

    /**
     * Emits exception handling.
    */
    @Override
    public final void visitMaxs(final int maxStack, final int maxLocals) {
        this.insnIndex++;

        mv.visitTryCatchBlock(startLabel, endLabel, handlerLabel, null);
        mv.visitLabel(endLabel);
        mv.visitLabel(handlerLabel);

        final int start = insnIndex;
        final Label l_end1 = new Label();

        insnIndex = ProbeSupport.emitInstrumentFlagCheck(mv, insnIndex, guardSlot, l_end1);
        insnIndex = emitReturnRestore(start, true);
        insnIndex = ProbeSupport.emitFrameLabel(mv, insnIndex, guardSlot, l_end1);

        // store -1 as the exception address before rethrowing
        int base = insnIndex;
        base += InsnHelper.emitCurrentThread(mv);
        base++;
        mv.visitLdcInsn(-1L);
        insnIndex = base + ProbeCodegen.emitPutThreadField(mv, ContextField.ExceptionAddress);
        insnIndex++;
        this.mv.visitInsn(Opcodes.ATHROW);

        scope.addPair(start, insnIndex);

        super.visitMaxs(maxStack, maxLocals);
    }

    // ==== CUSTOM EMISSION METHODS ====

    private int emitReturnRestore(final int insnIndexBase, final boolean isEnabled) {
        return context.getEntryInstrumenter().emitForFlag(insnIndexBase, mv, isEnabled);
    }

}
