/*
 * Calls the native h while the current thread's prid$ and wprid$ fields are cleared to 0, then
 * restores both. hn and hr behave the same, and their name and descriptor constants match their
 * signatures.
 */
package com.welbezo.bugtale.agent.a.h;

public class PRLXH {

  public static final String HN_METHOD_NAME = "hn";
  public static final String HN_METHOD_DESC = "(JJJ)Ljava/lang/String;";

  public static final String HR_METHOD_NAME = "hr";
  public static final String HR_METHOD_DESC = "(JJJ)Ljava/lang/String;";

  public static String hn(long snapshot, long cidPair, long versionThreshold) {
    return callWithoutPrids(snapshot, cidPair, versionThreshold);
  }

  public static String hr(long snapshot, long cidPair, long versionThreshold) {
    return callWithoutPrids(snapshot, cidPair, versionThreshold);
  }

  private static String callWithoutPrids(long snapshot, long cidPair, long versionThreshold) {
    Thread t = Thread.currentThread();
    // Both values are saved so the finally block can restore them even if h throws.
    long oldPrid = t.prid$;
    long oldWid = t.wprid$;
    t.prid$ = 0L;
    t.wprid$ = 0L;
    try {
      return h(snapshot, cidPair, versionThreshold);
    } finally {
      t.wprid$ = oldWid;
      t.prid$ = oldPrid;
    }
  }

  private static native String h(long snapshot, long cidPair, long versionThreshold);
}
