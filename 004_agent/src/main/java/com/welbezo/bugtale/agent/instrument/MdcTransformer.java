/*
 * Configures the base transformer for MDC patching with a single provider map, built once in the
 * static initializer from the Logback and log4j transforms and returned to every instance. It
 * reports that it does not rewrite the class and supplies a ClassScanner as its analyzer.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class MdcTransformer extends AbstractTransformer {
  private static final Map patches;

  public MdcTransformer(
      ClassReader cr, ClassWriter cw, List nameMatcher, Object o, boolean isHeavyweight) {
    super(cr, cw, nameMatcher, o, isHeavyweight);
  }

  public MdcTransformer(
      ClassReader cr,
      ClassWriter cw,
      List nameMatcher,
      Object o,
      boolean isHeavyweight,
      int flags,
      int mode) {
    super(cr, cw, (List) null, (Object) null, isHeavyweight, flags, mode);
  }

  @Override
  protected final Map createProviderMap() {
    return patches;
  }

  @Override
  protected final boolean rewritesClass() {
    return false;
  }

  @Override
  protected final LocalIndexMap createAnalyzer() {
    return new ClassScanner();
  }

  static {
    // Built at class load, so all MdcTransformer instances share the same two transform objects.
    patches = buildProviderMap(new LogbackMdcTransform(), new Log4jMdcTransform());
  }
}
