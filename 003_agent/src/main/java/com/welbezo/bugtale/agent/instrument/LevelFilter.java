package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.tracing.TT;

final class LevelFilter implements CodeEmitter {
  private int level;

  LevelFilter(int level) {
    this.level = level;
  }

  @Override
  public final int resolveIndex(MethodContext co) {
    if (!TT.c.eM) {
      return -1;
    }
    return InstrumentEngine.computeIndex(co.access, co.className, level);
  }
}
