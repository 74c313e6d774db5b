package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Logs the instructions of one method (for MethodDumpVisitor), one per line, when the method ends.
 */
public final class SelectiveMethodVisitor extends MethodVisitor {
  private final StringBuilder text = new StringBuilder();

  public SelectiveMethodVisitor(MethodVisitor mv, String className, int access, String name,
      String desc, String[] exceptions) {
    super(Opcodes.ASM7, mv);
    text.append(className).append('.').append(name).append(desc).append(" (access ").append(access).append(")");
  }

  private void line(Object... parts) {
    text.append("\n   ");
    for (Object part : parts) {
      text.append(' ').append(part);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    line(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    line(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    line(opcode, var);
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    line(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    line(opcode, owner + "." + name, desc);
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    line(opcode, owner + "." + name + desc);
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    line(opcode, label);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    line(label + ":");
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object value) {
    line("LDC", value);
    super.visitLdcInsn(value);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    line("IINC", var, increment);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitEnd() {
    LoggerUtil.info(text.toString());
    super.visitEnd();
  }
}
