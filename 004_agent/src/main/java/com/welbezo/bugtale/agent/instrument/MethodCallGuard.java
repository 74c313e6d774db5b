package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * A MethodVisitor that wraps each call listed in the context's instrumented calls.
 * A site is emitted before the call, and a flag update is emitted after it, both
 * when the call returns normally and when it throws. A thrown exception is rethrown.
 *
 * Emitted layout:
 *
 *   [site]
 *   L_try:
 *   <original call>
 *   [flag update]
 *   goto L_end
 *   TRYCATCHBLOCK L_try L_tryEnd L_catch null
 *   L_tryEnd:
 *   L_catch:
 *   [flag update]
 *   athrow
 *   L_end:
 */
public final class MethodCallGuard extends MethodVisitor {
    private final MethodContext context;
    private final RangeTable scope;
    private int insnIndex;

    public MethodCallGuard(final MethodContext context) {
        super(Opcodes.ASM7, context.getVisitor());
        this.context = context;
        this.scope = new RangeTable(context.getMethodName(), context.getDescriptor());
        context.getMethodSpans().add(scope);
        this.insnIndex = -1;
    }

    /**
     * Advances the instruction index before each visited instruction.
     */
    @Override
    public final void visitPreInsn(final int opcode, final int type) {
        super.visitPreInsn(opcode, type);
        this.insnIndex++;
    }

    @Override
    public final void visitMethodInsn(final int opcode,
                                      final String owner,
                                      final String name,
                                      final String descriptor,
                                      final boolean isInterface) {

        if(context.getInstrumentedCalls().contains(owner + name + descriptor)) {
            Label l_end = new Label();
            Label l_try = new Label();
            Label l_catch = new Label();
            Label l_beginScope = new Label();

            int siteStart = insnIndex;
            this.insnIndex = context.getEntryInstrumenter()
                    .emitForSignature(siteStart, this.mv, context.getMethodName(), context.getDescriptor());

            scope.addPair(siteStart, insnIndex);

            mv.visitLabel(l_beginScope);

            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

            int afterCall = insnIndex;

            this.insnIndex = emitTryRestore(afterCall, false);
            insnIndex++;

            mv.visitJumpInsn(Opcodes.GOTO, l_end);
            mv.visitTryCatchBlock(l_beginScope, l_try, l_catch, null);
            mv.visitLabel(l_try);

            mv.visitLabel(l_catch);

            this.insnIndex = emitTryRestore(afterCall, true);
            insnIndex++;
            mv.visitInsn(Opcodes.ATHROW);

            this.scope.addPair(afterCall, insnIndex);
            mv.visitLabel(l_end);
        } else {
            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        insnIndex--;
    }

    // ==== CUSTOM EMISSION METHODS ====

    private int emitTryRestore(final int insnIndexBase, final boolean isEnabled) {
        return context.getEntryInstrumenter().emitForFlag(insnIndexBase, this.mv, isEnabled);
    }
}
