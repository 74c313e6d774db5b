/*
 * Status codes that CallSiteReader.readInto returns. They run from 1 to 6, so 0 is never a status
 * and each code differs from the others.
 */
package com.welbezo.bugtale.agent.instrument;

public final class EmitStatus {
  public static final int STATUS_OK      = 0x01;
  public static final int STATUS_SKIPPED = 0x02;
  public static final int STATUS_PENDING = 0x03;
  public static final int STATUS_DONE    = 0x04;
  public static final int STATUS_ERROR   = 0x05;
  public static final int STATUS_UNKNOWN = 0x06;

  private static final int[] ALL_STATUSES = new int[] {
    STATUS_OK, STATUS_SKIPPED, STATUS_PENDING, STATUS_DONE, STATUS_ERROR, STATUS_UNKNOWN,
  };
}
