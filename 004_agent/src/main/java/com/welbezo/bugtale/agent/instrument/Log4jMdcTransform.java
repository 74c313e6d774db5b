/*
 * Targets log4j's MDC.put0 and always supplies a Log4jThreadLocalCopy emitter, ignoring the
 * analyzer, so no version check gates it.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class Log4jMdcTransform extends MdcTransformBase {
  @Override
  protected final Map buildMap() {
    return singletonMapOf("org/apache/log4j/MDC", "put0(Ljava/lang/String;Ljava/lang/Object;)V");
  }

  @Override
  protected final LogCallEmitter createVisitor(LocalIndexMap analyzer) {
    return new Log4jThreadLocalCopy(this);
  }
}
