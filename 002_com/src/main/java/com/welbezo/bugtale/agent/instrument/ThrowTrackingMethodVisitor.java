/*
 * Inserts a DUP and a static call taking a Throwable, on the class named by N.INTERNAL_NAME, in
 * front of every ATHROW, while all other instructions pass through unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ATHROW;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.DUP;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.INVOKESTATIC;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ThrowTrackingMethodVisitor extends MethodVisitor {
  private final IM method;

  public ThrowTrackingMethodVisitor(MethodVisitor m, final IM info) {
    super(ASM9, m);
    this.method = info;
  }

  @Override
  public final void visitInsn(int opcode) {
    if (opcode == ATHROW) {
      // Report the thrown exception before it is thrown
      super.visitInsn(DUP);
      super.visitMethodInsn(INVOKESTATIC, com.welbezo.bugtale.agent.config.tvm.N.INTERNAL_NAME, "EHh",
          "(Ljava/lang/Throwable;)V", false);
      // The 1 matches the single extra reference that DUP leaves on the stack.
      method.ensureStackAddition(1);
    }
    super.visitInsn(opcode);
  }
}
