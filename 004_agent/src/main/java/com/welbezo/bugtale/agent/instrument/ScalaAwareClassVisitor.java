package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Attribute;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * ASM ClassVisitor that wraps every method in a FinallyMethodVisitor.
 *
 * <p>Tells each FinallyMethodVisitor whether the class carries a "Scala" attribute; in Scala
 * classes finally handlers are reported like catch handlers.
 */
public final class ScalaAwareClassVisitor extends ClassVisitor {

  private boolean isJava = true;

  public ScalaAwareClassVisitor(ClassVisitor cv) {
    super(Opcodes.ASM7, cv);
  }

  @Override
  public final void visitAttribute(Attribute attr) {
    if (attr.type.equals("Scala")) {
      isJava = false;
    }
    super.visitAttribute(attr);
  }

  @Override
  public final MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null) {
      return null;
    }
    return new FinallyMethodVisitor(mv, isJava);
  }
}
