/*
 * Targets LogbackMDCAdapter.put and chooses the emitter from the adapter layout the analyzer
 * reports, or none.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Map;

public final class LogbackMdcTransform extends MdcTransformBase {
  @Override
  protected final Map buildMap() {
    return singletonMapOf("ch/qos/logback/classic/util/LogbackMDCAdapter", "put(Ljava/lang/String;Ljava/lang/String;)V");
  }

  @Override
  protected final LogCallEmitter createVisitor(LocalIndexMap analyzer) {
    if (analyzer == null) {
      return null;
    }
    String className;
    Integer results;
    int version;
    // The analyzer's value for the adapter class picks the field: 2 means copyOnThreadLocal and 1
    // copyOnInheritThreadLocal, the values LogbackVersionVisitor records; anything else is logged
    // and yields null, which MdcTransformBase treats as no instrumentation.
    if ((version = (className = "ch/qos/logback/classic/util/LogbackMDCAdapter").isEmpty() ? -1 : analyzer.indexOf(className)) == 2) {
      return new LogbackMdcInstructions(this, "copyOnThreadLocal", "Ljava/lang/ThreadLocal;");
    }
    if (version == 1) {
      return new LogbackMdcInstructions(this, "copyOnInheritThreadLocal", "Ljava/lang/InheritableThreadLocal;");
    }
    LoggerUtil.error("Unrecognized version of Logback detected.");
    return null;
  }
}
