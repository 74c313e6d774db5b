/*
 * Names the instrumentation levels 1 to 8 and maps a zero-based pass index to its level.
 */
package com.welbezo.bugtale.agent.instrument;

public final class InstrumentLevels {
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  public static final int LEVEL_3 = 3;
  public static final int LEVEL_4 = 4;
  public static final int LEVEL_5 = 5;
  public static final int LEVEL_6 = 6;
  public static final int LEVEL_7 = 7;
  private static int LEVEL_8 = 8;

  private static final int[] VALUES = {
    LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, LEVEL_8
  };

  public static int[] copyValues() {
    return VALUES.clone();
  }

  /**
   * Index i yields i + 1 for 0 to 7; each call clones the table, so callers cannot alter it.
   */
  public static int valueAt(int index) {
    return copyValues()[index];
  }
}
