/*
 * Forwards every method call. On the first INVOKEVIRTUAL of MethodHandle invoke, invokeExact or
 * invokeWithArguments, it tells the owning MethodHandleScanVisitor through markHasInvokeCalls. The
 * flagged field makes later matches in the same method skip the callback.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodHandleInvokeVisitor extends MethodVisitor {
  private final MethodHandleScanVisitor owner;
  private boolean flagged;

  public MethodHandleInvokeVisitor(MethodVisitor m, final MethodHandleScanVisitor e,
      final IM info) {
    super(ASM9, m);
    this.owner = e;
    this.flagged = false;
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // The call is forwarded before the check, so the emitted code is the same whether or not it
    // matches.
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    if (flagged || !isMethodHandleInvoke(owner, name, opcode))
      return;
    flagged = true;
    this.owner.markHasInvokeCalls();
  }

  private static boolean isMethodHandleInvoke(final String owner, final String name, final int opcode) {
    if (opcode != INVOKEVIRTUAL)
      return false;
    // The owner must be exactly java/lang/invoke/MethodHandle; a call whose owner is some other
    // class is not matched.
    if (owner.equals("java/lang/invoke/MethodHandle")
        && (name.equals("invoke") || name.equals("invokeExact") || name.equals("invokeWithArguments"))) {
      return true;
    }
    return false;
  }
}
