/*
 * Records per-context call counts, failure counts and timing for hooked methods through four
 * metrics created on one bridge object. i must run first: it sets the two flags and, only while br
 * is still null, builds the bridge and metrics. csh is the start hook. cfh and cfhN are finish
 * hooks that compute elapsed nanoseconds and feed the same four metrics, cfh from an explicit
 * start time and cfhN from a start time kept on the current thread.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkInterface;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.Collections;

public class DH {

  public static boolean ePTL;

  /**
   * JVM internal name of this class, with slashes instead of dots, as ASM Type produces it.
   */
  public final static String INTERNAL_NAME = Type.getInternalName(DH.class);

  public final static String BRIDGE_FIELD_NAME = "br";
  /**
   * Field descriptor of br, built as L plus the internal name plus a semicolon.
   */
  public final static String BRIDGE_FIELD_DESC = "L" + Type.getInternalName(TakipiInternalP6AgentBridge.class) + ";";

  public final static String CTX_STARTED_METHOD_NAME = "csh";
  public final static String CTX_STARTED_METHOD_DESC = "()V";

  public final static String CTX_FINISHED_METHOD_NAME = "cfh";
  public final static String CTX_FINISHED_METHOD_DESC = "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";JZ)V";

  public final static String CTX_FINISHED_HOOK_NEO_METHOD_NAME = "cfhN";
  public final static String CTX_FINISHED_HOOK_NEO_METHOD_DESC = "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";Z)V";

  private final static String BRIDGE_NAME = "takipi-internal";
  private final static String CLIENT_ID = "takipi-internal-client-id";

  private final static String NONE = TakipiSdkMetricUnit.NONE.name();
  private final static String NS = TakipiSdkMetricUnit.NANOSECONDS.name();

  private final static String CALLS_METRIC_NAME =  "takipiMethodContextCalls";
  private final static String FAILURE_METRIC_NAME = "takipiMethodContextFailures";

  private final static String TOTAL_TIME_METRIC_NAME =  "takipiMethodContextTotalTime";
  private final static String AVG_TIME_METRIC_NAME =  "takipiMethodContextAvgTime";

  /**
   * Assigned last in i, after all four metrics, so a thread that reads a non-null br through this
   * volatile field also sees the metrics set.
   */
  public static volatile TakipiInternalP6AgentBridge br;

  private volatile static TakipiInternalP1CountMetric contextCallsMetric;
  private volatile static TakipiInternalP1CountMetric contextFailuresMetric;

  private volatile static TakipiInternalP1SumMetric totalTimeMetric;
  private volatile static TakipiInternalP1AverageMetric avgTimeMetric;

  private static boolean metricsEnabled;

  /**
   * Always returns true. Repeated calls only refresh the two flags; the bridge and metrics are
   * built once, on the first call that finds br null.
   */
  public static boolean i(boolean hookActive, boolean agentEnabled) {
    metricsEnabled = hookActive;
    ePTL = agentEnabled;

    if (br == null) {
      TakipiInternalP6AgentBridge newBr = TakipiSdkInterface.createP6Bridge(BRIDGE_NAME, CLIENT_ID);

      contextCallsMetric = newBr.createInternalCountMetric(CALLS_METRIC_NAME,
          new Object[]{null, NONE, null, null, Collections.emptySet()});

      contextFailuresMetric = newBr.createInternalCountMetric(FAILURE_METRIC_NAME,
          new Object[]{null, NONE, null, null, Collections.emptySet()});

      totalTimeMetric = newBr.createInternalSumMetric(TOTAL_TIME_METRIC_NAME,
          new Object[]{null, NS, null, null, Collections.emptySet()});

      avgTimeMetric = newBr.createInternalAverageMetric(AVG_TIME_METRIC_NAME,
          new Object[]{null, NS, null, null, Collections.emptySet()});
      br = newBr;
    }
    return true;
  }

  public static void csh() {
    CH.ts();
  }

  public static void cfh(TakipiInternalP1Context ctx, long startNanos, boolean failure) {
    try {
      if (metricsEnabled) {
        long finishedTime = System.nanoTime();
        // The nanosecond difference is widened to double, e.g. start 1,000 and finish 1,500 give
        // 500.0.
        double duration = finishedTime - startNanos;
        // A null context records nothing, and any Exception from the metrics is swallowed below,
        // so it does not reach the caller.
        if (ctx != null) {
          contextCallsMetric.increment(ctx, 1);

          totalTimeMetric.add(ctx, duration);

          avgTimeMetric.update(ctx, duration);
          // A failed call is counted both as a call and as a failure.
          if (failure) {
            contextFailuresMetric.increment(ctx, 1);
          }
        }
      }
    } catch (Exception ignored) {

    }
  }

  // IMPORTANT: changes here require the same update in cfh()
  public static void cfhN(TakipiInternalP1Context ctx, boolean failure) {
    // Records nothing until i has published br, since the metrics are unset before then.
    if (br == null)
      return;

    Thread currentThread = Thread.currentThread();
    // The start time comes from the current thread's cst$ field instead of a parameter.
    double duration = System.nanoTime() - currentThread.cst$;

    contextCallsMetric.increment(ctx, 1);
    totalTimeMetric.add(ctx, duration);

    avgTimeMetric.update(ctx, duration);
    if (failure) {
      contextFailuresMetric.increment(ctx, 1);
    }
  }
}
