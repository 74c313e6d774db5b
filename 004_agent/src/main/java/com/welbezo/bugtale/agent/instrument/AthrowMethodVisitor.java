/*
 * Before every throw instruction, hands the thrown object to EH.h, then throws it unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class AthrowMethodVisitor extends MethodVisitor {
  public AthrowMethodVisitor(MethodVisitor mv) {
    super(Opcodes.ASM7, mv);
  }

  @Override
  public final void visitInsn(int opcode) {
    // 191 is the JVM athrow opcode; DUP keeps one copy of the Throwable for EH.h to consume and
    // one for the throw itself.
    if (opcode == 191) {
      super.visitInsn(Opcodes.DUP);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, EH.TYPE_NAME, "h", "(Ljava/lang/Throwable;)V", false);
    }
    super.visitInsn(opcode);
  }
}
