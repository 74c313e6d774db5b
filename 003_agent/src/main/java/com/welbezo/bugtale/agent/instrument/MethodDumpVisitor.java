/*
 * Sits in an ASM visitor chain: each method visit goes to the next class visitor first, and only
 * the returned method visitor is swapped for a SelectiveMethodVisitor when the method is selected.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

/**
 * Wraps only those methods whose name, or name plus descriptor, is listed in
 * the given set with a SelectiveMethodVisitor.
 */
public final class MethodDumpVisitor extends ClassVisitor {
  private final String className;
  private HashSet methodNames;

  public MethodDumpVisitor(ClassVisitor cv, String className, HashSet methodNames) {
    super(Opcodes.ASM7, cv);
    this.className = className;
    this.methodNames = methodNames;
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // A null visitor means the next visitor does not want this method's body, so nothing is
    // wrapped.
    if (mv == null) {
      return null;
    }

    // For example, name "run" with descriptor "()V" gives the key "run()V".
    final String methodKey = name + desc;

    // A bare name in the set selects every overload of that name.
    if (methodNames.contains(methodKey) || methodNames.contains(name)) {
      return new SelectiveMethodVisitor(mv, className, access, name, desc, exceptions);
    } else {
      return mv;
    }
  }
}
