/*
 * Records in the ClassScanner which thread-local field the Logback MDC adapter declares, keyed by
 * the adapter's class name. The value is 1 for an InheritableThreadLocal named
 * copyOnInheritThreadLocal and 2 for a ThreadLocal named copyOnThreadLocal. Fields of any other
 * class are ignored.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;

final class MdcFieldScanner extends ClassVisitor {
  private String className;
  private ClassScanner scanner;

  public MdcFieldScanner(final ClassScanner c) {
    super(ASM9);
    this.scanner = c;
  }

  @Override
  public final FieldVisitor visitField(final int a, final String n, final String d, final String s, final Object v) {
    // This relies on visit having set className first; with no next visitor, the super call below
    // returns null.
    if ("ch/qos/logback/classic/util/LogbackMDCAdapter".equals(className)) {
      if ("copyOnInheritThreadLocal".equals(n) && "Ljava/lang/InheritableThreadLocal;".equals(d)) {
        scanner.put(className, Integer.valueOf(1));
      } else if ("copyOnThreadLocal".equals(n) && "Ljava/lang/ThreadLocal;".equals(d)) {
        scanner.put(className, Integer.valueOf(2));
      }
    }
    return super.visitField(a, n, d, s, v);
  }

  @Override
  public final void visit(final int v, final int a, final String n, final String s, final String su, final String[] i) {
    // There is no next visitor to forward to, so only the class name is kept.
    this.className = n;
  }
}
