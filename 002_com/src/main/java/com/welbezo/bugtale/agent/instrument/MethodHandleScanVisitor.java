/*
 * Detects whether a class calls MethodHandle invoke methods by wrapping its method visitors in
 * MethodHandleInvokeVisitor, which calls back markHasInvokeCalls. Classes named java/lang/Class,
 * or under java/lang/invoke/ or sun/invoke/, are never wrapped. Once a call has been found, later
 * methods pass through unwrapped. At visitEnd a found call is reported once through
 * TT.tvmOperations.setClassHasInvokeCalls with the class id and name.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodHandleScanVisitor extends ClassVisitor {
  private String className;
  private boolean instrumentable;
  private final int classId;
  private boolean hasInvokeCalls;
  private final IC methodTable;

  public MethodHandleScanVisitor(ClassVisitor c, final int classId, final IC m) {
    super(ASM9, c);
    this.classId = classId;
    this.methodTable = m;
  }

  @Override
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
    // Set in visit, so visitMethod depends on visit running first.
    instrumentable = isInstrumentableClass(className);
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m;
    if ((m = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
      return null;
    }
    // A method already wrapped can still set the flag while it is visited; only methods visited
    // after that skip the wrapper.
    if (!instrumentable || hasInvokeCalls) {
      return m;
    }
    IM method = methodTable.getMethod(name, desc);
    m = new MethodHandleInvokeVisitor(m, MethodHandleScanVisitor.this, method);
    return m;
  }

  @Override
  public final void visitEnd() {
    // The class is completed downstream before the flag is checked and reported.
    super.visitEnd();
    if (!hasInvokeCalls)
      return;
    TT.tvmOperations.setClassHasInvokeCalls(classId, className);
  }

  public final void markHasInvokeCalls() {
    hasInvokeCalls = true;
  }

  private static boolean isInstrumentableClass(final String className) {
    if (className.equals("java/lang/Class")
        || className.startsWith("java/lang/invoke/")
        || className.startsWith("sun/invoke/")) {
      return false;
    }
    return true;
  }
}
