/*
 * Supplies, for each method, the packed guard index for one fixed level, or -1 when metrics are
 * disabled, which emitGuard treats as no guard.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;

final class LevelFilter implements CodeEmitter {
  private int level;

  LevelFilter(int level) {
    this.level = level;
  }

  @Override
  public final int computeFrameSize(MethodContext co) {
    if (!ClassTransformer.CONFIG.enableMetrics) {
      return -1;
    }
    return InstrumentEngine.computeIndex(co.getFlags(), co.getClassName(), level);
  }
}
