/*
 * Marks its owning MethodHandleClassVisitor once the method makes a virtual call to
 * MethodHandle.invoke, invokeExact or invokeWithArguments; each call is forwarded unchanged first.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodHandleMethodVisitor extends MethodVisitor {
  private final MethodHandleClassVisitor owner;
  private boolean found;

  public MethodHandleMethodVisitor(MethodVisitor mv, MethodHandleClassVisitor owner) {
    super(Opcodes.ASM7, mv);
    this.owner = owner;
    this.found = false;
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    // found stops the check after the first match in this method.
    if (!this.found) {
      int opcode1 = opcode;
      String name1 = name;
      // 182 is the JVM invokevirtual opcode, so a static or interface call with the same name does
      // not match.
      if ((opcode1 == 182
                  && owner.equals("java/lang/invoke/MethodHandle")
                  && (name1.equals("invoke")
                      || name1.equals("invokeExact")
                      || name1.equals("invokeWithArguments"))
              ? 1
              : 0)
          != 0) {
        this.found = true;
        MethodHandleClassVisitor ref;
        (ref = this.owner).usesMethodHandle = true;
      }
    }
  }
}
