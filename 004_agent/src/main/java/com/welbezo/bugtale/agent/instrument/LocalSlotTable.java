/*
 * Fixed array of twelve objects; reset sets every entry back to null.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalSlotTable {

  public final Object[] slots = new Object[12];

  public final void reset() {
    for(int i = 0; i < 12; i++)
      slots[i] = null;
  }
}
