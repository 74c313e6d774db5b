package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;

final class LevelFilter implements CodeEmitter {
  private int level;

  LevelFilter(int level) {
    this.level = level;
  }

  @Override
  public final int resolveIndex(MethodContext co) {
    if (!ClassTransformer.CONFIG.enableMetrics) {
      return -1;
    }
    return InstrumentEngine.computeIndex(co.access, co.className, level);
  }
}
