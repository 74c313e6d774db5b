/*
 * Wraps a method visitor so the downstream visitor sees a visitPreInsn call before each
 * instruction, inserting one with index -1 only when the upstream visitor has not just sent its
 * own. Every instruction visit method goes through emitPreInsn before forwarding, and the
 * pendingPreInsn flag is the only state, linking an upstream visitPreInsn to the next instruction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Ensures exactly one visitPreInsn() precedes every instruction.
 * Deduplicates: a PreInsn is only emitted if the upstream visitor
 * hasn't already emitted one for this instruction.
 */
public final class PreInsnGuardVisitor extends MethodVisitor {
    /**
     * Set by an upstream visitPreInsn and cleared by the next instruction; labels, frames and
     * other non-instruction visits are not overridden, so they leave it set.
     */
    private boolean pendingPreInsn = false;

    public PreInsnGuardVisitor(MethodVisitor mv) {
        super(Opcodes.ASM7, mv);
    }

    @Override
    public final void visitPreInsn(int opcode, int index) {
        // Forwarded at once, so the upstream index (e.g. 5 for visitPreInsn(ALOAD, 5)) reaches the
        // delegate in place of -1.
        super.visitPreInsn(opcode, index);
        pendingPreInsn = true;
    }

    @Override
    public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
        emitPreInsn(opcode);
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public final void visitIincInsn(int var, int increment) {
        // Visit methods that have no opcode parameter pass their instruction's fixed opcode
        // constant.
        emitPreInsn(Opcodes.IINC);
        super.visitIincInsn(var, increment);
    }

    @Override
    public final void visitInsn(int opcode) {
        emitPreInsn(opcode);
        super.visitInsn(opcode);
    }

    @Override
    public final void visitIntInsn(int opcode, int operand) {
        emitPreInsn(opcode);
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        emitPreInsn(Opcodes.INVOKEDYNAMIC);
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public final void visitJumpInsn(int opcode, Label label) {
        emitPreInsn(opcode);
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public final void visitLdcInsn(Object value) {
        emitPreInsn(Opcodes.LDC);
        super.visitLdcInsn(value);
    }

    @Override
    public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        emitPreInsn(Opcodes.LOOKUPSWITCH);
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        emitPreInsn(opcode);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public final void visitMultiANewArrayInsn(String desc, int dims) {
        emitPreInsn(Opcodes.MULTIANEWARRAY);
        super.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        emitPreInsn(Opcodes.TABLESWITCH);
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public final void visitTypeInsn(int opcode, String type) {
        emitPreInsn(opcode);
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public final void visitVarInsn(int opcode, int var) {
        emitPreInsn(opcode);
        super.visitVarInsn(opcode, var);
    }

    /**
     * Example: visitInsn(RETURN) with no pending marker forwards visitPreInsn(RETURN, -1) and then
     * RETURN; after an upstream marker it clears the flag and forwards only RETURN.
     */
    private void emitPreInsn(int opcode) {
        if (pendingPreInsn) {
            pendingPreInsn = false;
            return;
        }
        // Calls super rather than this.visitPreInsn, so the inserted marker does not set
        // pendingPreInsn and suppress the marker of the following instruction.
        super.visitPreInsn(opcode, -1);
    }
}
