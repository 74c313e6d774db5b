/*
 * Counts repeated log hits, keyed by a small id stored on each thread. i creates the bridge, the
 * logFaceHits metric and two arrays indexed by id minus one. h reads the current thread's tlfi$ id
 * and records a metric hit when that id repeats within windowMillis. utl stores a label per id and
 * atl attaches it to a message. rS clears an id's window.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.AbstractContextBridge;
import com.welbezo.bugtale.agent.instrument.MessageTagger;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

import java.util.Collections;

public class LFH {
  public final static String H_METHOD_NAME = "h";

  public final static String H_METHOD_DESC = "()Z";

  private volatile static TakipiInternalP4AgentBridge logFaceBridge;
  private volatile static TakipiInternalP1CountMetric logFaceHitsMetric;

  public final static String ATL_METHOD_NAME = "atl";
  public final static String ATL_METHOD_DESC = "(Ljava/lang/Object;)Ljava/lang/String;";

  private volatile static int maxId;
  private volatile static int windowMillis;
  private volatile static long[] lastHitTimes;
  private volatile static String[] idLabels;

  /**
   * Returns the usable id limit, capped at 2048, or 0 when configMaxId is not positive or setup
   * throws. After the first success the arguments are ignored and the stored maxId is returned.
   */
  public static int i(int configMaxId, int configWindowMillis) {
    if (logFaceBridge == null) {
      if (configMaxId <= 0) {
        return 0;
      }

      try {
        AbstractContextBridge newP4 =
            new AbstractContextBridge("takipi-internal", "takipi-internal-log-face", true);

        logFaceHitsMetric = newP4.createInternalCountMetric("logFaceHits",
            new Object[] {null, TakipiSdkMetricUnit.NONE.name(), null, null,
                Collections.emptySet()});

        // Published before the arrays are assigned, which is why isValidId checks them for null.
        logFaceBridge = newP4;

        if (configMaxId > 2048) {
          maxId = 2048;
          String msg =  "LF: Max id capped at " + maxId;
          LoggerUtil.warn(msg);
        } else {
          maxId = configMaxId;
        }

        windowMillis = configWindowMillis;
        lastHitTimes = new long[configMaxId];
        idLabels = new String[configMaxId];
      } catch (Exception ex) {
        String errMessage =  "LF: init failure.";
        LoggerUtil.error(errMessage, ex);

        return 0;
      }
    }
    return maxId;
  }

  public static boolean h() {
    if (logFaceBridge == null) {
      return false;
    }

    Thread currentThread = Thread.currentThread();

    int localHitId = currentThread.tlfi$;

    if (localHitId <= 0) {
      return false;
    }

    boolean shouldHit = false;


    if (isValidId(localHitId)) {
      long currentTime = System.currentTimeMillis();
      // Ids are 1-based. Slot id - 1 holds the start of that id's current window and begins at 0.
      long lastLoggedTime = lastHitTimes[localHitId - 1];

      // A repeat within the window counts as a hit; otherwise the window restarts now.
      shouldHit = (lastLoggedTime + windowMillis > currentTime);

      // With a window of 1000: an event at 5000 finds 0, so there is no hit and the window starts
      // at 5000. A repeat at 5500 hits and leaves the start alone. One at 6200 misses and restarts
      // the window at 6200.
      if (!shouldHit) {
        lastHitTimes[localHitId - 1] = currentTime;
      }
    }

    if (!shouldHit) {
      return false;
    }

    boolean hit = recordHit(localHitId);

    return hit;
  }

  private static boolean recordHit(int id) {
    try {
      // Each id gets its own context named by its decimal text, so hits are counted per id.
      TakipiInternalP1Context context = logFaceBridge.createInternalContext(LFH.class, String.valueOf(id));

      logFaceHitsMetric.increment(context, 1);
      return true;
    } catch (Exception ex) {
      String errMessage = "LF: lf failure.";
      LoggerUtil.error(errMessage, ex);

      // A failure is logged and reported as no hit.
      return false;
    }
  }


  private static boolean isValidId(int configId) {
    if (lastHitTimes == null || idLabels == null) {
      return false;
    }

    // Valid ids run from 1 to maxId inclusive.
    if (configId <= 0 || configId > maxId) {
      return false;
    }

    return true;
  }

  public static void utl(int configId, String labelHint) {
    if (!isValidId(configId)) {
      return;
    }

    // Invalid ids are ignored, and a later call overwrites the label.
    idLabels[configId - 1] = labelHint;
  }

  public static String atl(Object message) {
    Thread currentThread = Thread.currentThread();
    int localHitId = currentThread.tlfi$;
    String label = null;

    if (isValidId(localHitId)) {
      // The label stays null when the thread's id is not valid, and that null is still passed to
      // appendTag.
      label = idLabels[localHitId - 1];
    }

    MessageTagger mt = MessageTagger.wrap(message).appendTag(label);

    return mt.getMessage();
  }

  public static void rS(int id)
  {
    // Setting the start to 0 makes the next h for this id begin a fresh window. The index is id -
    // 1, with no range check here.
    lastHitTimes[id-1] = 0L;
  }
}
