/*
 * Brackets each constructor call on an owner listed in TT.EC between two no-argument static calls
 * on the class named by N.INTERNAL_NAME; every other method call is forwarded unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.INVOKESTATIC;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ConstructorGuardMethodVisitor extends MethodVisitor {
  private final IM method;

  public ConstructorGuardMethodVisitor(MethodVisitor m, final IM s) {
    super(ASM9, m);
    this.method = s;
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Wrap constructor calls of tracked exception classes with enter/leave markers
    if (name.equals("<init>") && TT.EC.contains(owner)) {
      super.visitMethodInsn(INVOKESTATIC, com.welbezo.bugtale.agent.config.tvm.N.INTERNAL_NAME, "EHieNCC", "()V", false);
      // The original constructor call stays between the two inserted calls, so it runs after the
      // first and before the second.
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      super.visitMethodInsn(INVOKESTATIC, com.welbezo.bugtale.agent.config.tvm.N.INTERNAL_NAME, "EHdeNCC", "()V", false);
      // Zero is passed because both inserted calls have descriptor ()V and push nothing onto the
      // operand stack.
      method.ensureStackAddition(0);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }
}
