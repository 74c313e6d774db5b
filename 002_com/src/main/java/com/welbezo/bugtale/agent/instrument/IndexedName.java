/*
 * Immutable holder pairing an owner name with an int index, created only from within this package.
 */
package com.welbezo.bugtale.agent.instrument;

public final class IndexedName {
  public final String owner;
  public final int index;

  IndexedName(String mC, String keytype, int ix) {
    this.owner = mC;
    this.index = ix;
  }
}
