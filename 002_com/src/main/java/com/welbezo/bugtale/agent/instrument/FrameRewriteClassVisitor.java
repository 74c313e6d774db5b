/*
 * Second-pass visitor that forwards every method to the next visitor unchanged, except methods
 * whose name plus descriptor is in the try/catch set. Those methods are wrapped in a
 * FrameSwapMethodVisitor, which gets the class and super names and the method table's entry, and
 * each wrapped method is logged when verbose is on.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameRewriteClassVisitor extends ClassVisitor {
  private final HashSet tryCatchMethods;
  private final boolean verbose;
  private final IC methodTable;
  /**
   * Both names are set in visit, so visitMethod depends on visit having come first, as
   * ClassReader's event order ensures.
   */
  private String className, superName;

  public FrameRewriteClassVisitor(final ClassVisitor mC, final HashSet ss,
      final boolean l,
      final IC mD) {
    super(ASM9, mC);
    this.tryCatchMethods = ss;
    this.verbose = l;
    this.methodTable = mD;
  }

  @Override
  public final void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
    this.superName = superName;
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, final String signature, String[] exceptions) {
    final MethodVisitor m;
    if ((m = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
      return null;
    }
    // The key must be built exactly as in FrameComputeClassVisitor, name then descriptor with no
    // separator, or no method will ever match.
    if (!tryCatchMethods.contains(name + desc)) {
      return m;
    }
    if (verbose) {
      LoggerUtil.info("SF: Method Frames: (" + className + "." + name + desc + ")");
    }
    final IM s = methodTable.getMethod(name, desc);
    return new FrameSwapMethodVisitor(m, access, className, name, desc, superName, verbose, s);
  }
}
