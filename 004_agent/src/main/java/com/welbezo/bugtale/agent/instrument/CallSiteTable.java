/*
 * Row store over four parallel arrays supplied by the caller. store writes index id of each array
 * in turn, so an id past any array's length throws ArrayIndexOutOfBoundsException after the
 * earlier arrays were already written.
 */
package com.welbezo.bugtale.agent.instrument;

public final class CallSiteTable {

  private final long[] timestamps;
  private final int[] levels;
  private final String[] names;
  private final String[] messages;

  public CallSiteTable(long[] timestamps, int[] levels, String[] names, String[] messages) {
    this.timestamps = timestamps;
    this.levels = levels;
    this.names = names;
    this.messages = messages;
  }

  public final void store(int id, long ts, int level, String name, String message) {
    this.timestamps[id] = ts;
    this.levels[id] = level;
    this.names[id] = name;
    this.messages[id] = message;
  }
}
