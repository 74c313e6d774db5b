/*
 * Metric transformer whose provider map is built once in the static block from a LogbackMdcPatch
 * and a Log4jMdcPatch, and is shared by every instance. It turns off try/catch sorting. Its index
 * map is a ClassScanner, which records which MDC thread-local field the Logback adapter declares.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class LogbackMdcTransformer extends AbstractMetricTransformer {
  private static final Map transformers;

  static {
    // indexProviders runs once per class load, so every instance returns this same map object.
    transformers = indexProviders(new LogbackMdcPatch(), new Log4jMdcPatch());
  }

  public LogbackMdcTransformer(ClassReader r, ClassWriter w, List p, Object a, boolean d) {
    super(r, w, p, a, d);
  }

  public LogbackMdcTransformer(ClassReader r, ClassWriter w, List p, Object a, boolean d, int extraFlags, int readFlags, IC fallback) {
    super(r, w, p, a, d, extraFlags, readFlags, fallback);
  }

  @Override
  protected final Map providers() {
    return transformers;
  }

  @Override
  protected final boolean needsTryCatchSort() {
    return false;
  }

  @Override
  public final LocalIndexMap createIndexMap() {
    return new ClassScanner();
  }
}
