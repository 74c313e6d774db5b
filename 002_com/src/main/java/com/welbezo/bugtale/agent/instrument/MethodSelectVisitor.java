package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Logs the instructions (opcode and operands) of one selected method when its visit ends.
 */
public final class MethodSelectVisitor extends MethodVisitor {
    private final StringBuilder text;

    public MethodSelectVisitor(MethodVisitor mv, String className, int access, String name, String desc, String[] exceptions) {
        super(Opcodes.ASM9, mv);
        this.text = new StringBuilder(className).append('.').append(name).append(desc).append(" access=").append(access);
    }

    private void line(int opcode, Object operand) {
        text.append("\n  ").append(opcode);
        if (operand != null) {
            text.append(' ').append(operand);
        }
    }

    @Override
    public void visitInsn(int opcode) { line(opcode, null); super.visitInsn(opcode); }

    @Override
    public void visitIntInsn(int opcode, int operand) { line(opcode, operand); super.visitIntInsn(opcode, operand); }

    @Override
    public void visitVarInsn(int opcode, int var) { line(opcode, var); super.visitVarInsn(opcode, var); }

    @Override
    public void visitTypeInsn(int opcode, String type) { line(opcode, type); super.visitTypeInsn(opcode, type); }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        line(opcode, owner + "." + name + ":" + desc);
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        line(opcode, owner + "." + name + desc);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) { line(opcode, label); super.visitJumpInsn(opcode, label); }

    @Override
    public void visitLdcInsn(Object value) { line(Opcodes.LDC, value); super.visitLdcInsn(value); }

    @Override
    public void visitEnd() {
        LoggerUtil.info(text.toString());
        super.visitEnd();
    }
}
