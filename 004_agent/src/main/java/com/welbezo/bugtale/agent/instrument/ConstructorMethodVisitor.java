/*
 * Brackets constructor calls on types listed in TT.EC with EH.ieNCC before and EH.deNCC after;
 * every other method call passes through untouched.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;
import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ConstructorMethodVisitor extends MethodVisitor {
  public ConstructorMethodVisitor(MethodVisitor mv) {
    super(Opcodes.ASM7, mv);
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Only calls named <init> whose owner is in TT.EC match, so the injected pair surrounds just
    // that invocation, whose opcode and descriptor are kept.
    if (name.equals("<init>") && TT.EC.contains(owner)) {
      super.visitMethodInsn(Opcodes.INVOKESTATIC, EH.TYPE_NAME, "ieNCC", "()V", false);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, EH.TYPE_NAME, "deNCC", "()V", false);
      return;
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}
