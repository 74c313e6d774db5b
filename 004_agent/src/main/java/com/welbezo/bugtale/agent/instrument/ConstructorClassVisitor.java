/*
 * Wraps each method visitor of a class in a ConstructorMethodVisitor, so constructor calls in
 * every method the downstream visitor keeps get bracketed.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ConstructorClassVisitor extends ClassVisitor {
  public ConstructorClassVisitor(ClassVisitor cv) {
    super(Opcodes.ASM7, cv);
  }

  @Override
  public final MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv;
    // mv is null here; returning it leaves a method the downstream visitor dropped unwrapped.
    if ((mv = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
      return mv;
    }
    return new ConstructorMethodVisitor(mv);
  }
}
