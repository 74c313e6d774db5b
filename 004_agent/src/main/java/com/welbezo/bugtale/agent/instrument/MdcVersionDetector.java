/*
 * Runs a LogbackVersionVisitor over the class, which stores any detected Logback adapter layout
 * back into this detector.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public final class MdcVersionDetector extends ClassAnalyzer {
  @Override
  public final void analyze(ClassReader cr) {
    cr.accept(new LogbackVersionVisitor(this), 0);
  }
}
