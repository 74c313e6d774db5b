/*
 * Wraps each method visitor supplied downstream in a ThrowTrackingMethodVisitor, passing it the
 * method table's entry for that name and descriptor.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ThrowTrackingClassVisitor extends ClassVisitor {
  private final IC methodTable;

  public ThrowTrackingClassVisitor(ClassVisitor c, final IC m) {
    super(ASM9, c);
    this.methodTable = m;
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m;
    // A method the next visitor drops stays dropped, and no table lookup is done for it.
    if ((m = super.visitMethod(access, name, desc, signature, exceptions)) == null)
      return null;
    final IM info = methodTable.getMethod(name, desc);
    return new ThrowTrackingMethodVisitor(m, info);
  }
}
