/*
 * Detects whether a class calls MethodHandle invoke, invokeExact or invokeWithArguments and, if
 * so, reports its registration id and class name to F.sCHIC when the class ends. Methods are
 * wrapped in MethodHandleMethodVisitor, which sets usesMethodHandle.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodHandleClassVisitor extends ClassVisitor {
  private final int registrationId;
  private String className;
  private boolean needsRewrite;
  boolean usesMethodHandle;

  public MethodHandleClassVisitor(ClassVisitor cv, int chid) {
    super(Opcodes.ASM7, cv);
    this.registrationId = chid;
  }

  @Override
  public final void visit(
      int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
    String n = this.className;
    // java/lang/Class and the java/lang/invoke and sun/invoke packages are never scanned, so they
    // are never reported.
    this.needsRewrite =
        !n.equals("java/lang/Class")
            && !n.startsWith("java/lang/invoke/")
            && !n.startsWith("sun/invoke/");
  }

  @Override
  public final MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv;
    if ((mv = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
      return null;
    } else if (this.needsRewrite) {
      // Once one method has set the flag, later methods skip the wrapper because the answer is
      // already known.
      if (!this.usesMethodHandle) {
        return new MethodHandleMethodVisitor(mv, this);
      }
    }
    return mv;
  }

  @Override
  public final void visitEnd() {
    super.visitEnd();
    if (this.usesMethodHandle) {
      F.sCHIC(this.registrationId, this.className);
    }
  }
}
