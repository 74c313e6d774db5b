/*
 * Records a label's instruction offset for StackSlotAnalyzer; insnIndex starts at -1.
 */
package com.welbezo.bugtale.agent.instrument;

final class LabelInfo {
  protected final int offset;
  protected int insnIndex;

  public LabelInfo(int offset, int line) {
    this.offset = offset;
    this.insnIndex = -1;
  }
}
