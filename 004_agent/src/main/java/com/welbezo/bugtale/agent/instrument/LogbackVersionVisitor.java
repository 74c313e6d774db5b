/*
 * Scans class fields to tell which Logback MDC adapter layout is present and reports it to an
 * MdcVersionDetector. visit, which ASM calls first, sets className, and only LogbackMDCAdapter's
 * fields are checked.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class LogbackVersionVisitor extends ClassVisitor {
  private String className;
  private MdcVersionDetector collector;

  public LogbackVersionVisitor(MdcVersionDetector def) {
    super(Opcodes.ASM7);
    this.collector = def;
  }

  @Override
  public final FieldVisitor visitField(
      int access, String name, String desc, String signature, Object value) {
    if ("ch/qos/logback/classic/util/LogbackMDCAdapter".equals(this.className)) {
      if ("copyOnInheritThreadLocal".equals(name)
          && "Ljava/lang/InheritableThreadLocal;".equals(desc)) {
        // Code 1 marks the InheritableThreadLocal field and code 2 the plain ThreadLocal field; a
        // class with neither records nothing.
        collector.putResult(this.className, Integer.valueOf(1));
      } else if ("copyOnThreadLocal".equals(name) && "Ljava/lang/ThreadLocal;".equals(desc)) {
        collector.putResult(this.className, Integer.valueOf(2));
      }
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public final void visit(
      int version, int access, String name, String signature, String superName, String[] str) {
    // No super call: the visitor has no delegate, so only the name is kept.
    this.className = name;
  }
}
