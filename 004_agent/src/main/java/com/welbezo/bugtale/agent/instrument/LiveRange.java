/*
 * A local variable's scope in instruction offsets; StackSlotAnalyzer treats start as inclusive and
 * end as exclusive.
 */
package com.welbezo.bugtale.agent.instrument;

final class LiveRange {
  public int start;
  public int end;

  public LiveRange(int start, int end) {
    this.start = start;
    this.end = end;
  }
}
