/*
 * Holds four metrics for method contexts (call count, failure count, total time and average time),
 * which init creates once through a new context bridge, and updates them when a context finishes.
 * csh forwards the start to CH.ts. cfh measures from a start timestamp passed in, while cfhN
 * measures from the start time stored on the current thread. cfhN returns early until init has set
 * br, and cfh acts only when init has enabled collecting.
 */
package com.welbezo.bugtale.agent.core.bridge;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.instrument.ContextAgentBridgeV2;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.Collections;

/**
 * Records call counts, failures and timings of method contexts.
 *
 */
public class DH {

    /**
     * Set by init. CH reads it to decide whether l checks the thread's state and whether te clears
     * the thread's records.
     */
    public static boolean ePTL;

    public static final String INTERNAL_NAME =
            Type.getInternalName(DH.class);

    public static final String BRIDGE_FIELD_NAME = "br";
    public static final String BRIDGE_FIELD_DESC = "L" +
            Type.getInternalName(TakipiInternalP6AgentBridge.class) + ";";

    public static final String CTX_STARTED_METHOD_NAME = "csh";
    public static final String CTX_STARTED_METHOD_DESC = "()V";
    public static final String CTX_FINISHED_METHOD_NAME = "cfh";
    public static final String CTX_FINISHED_METHOD_DESC =
            "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";JZ)V";
    public static final String CTX_FINISHED_HOOK_NEO_METHOD_NAME = "cfhN";
    public static final String CTX_FINISHED_HOOK_NEO_METHOD_DESC =
            "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";Z)V";

    /**
     * Assigned last in init, after all four metrics exist, so a non-null br means cfhN can use
     * them.
     */
    public volatile static TakipiInternalP6AgentBridge br;
    private static volatile TakipiInternalP1CountMetric callCount;
    private static volatile TakipiInternalP1CountMetric failureCount;
    private static volatile TakipiInternalP1SumMetric totalTime;
    private static volatile TakipiInternalP1AverageMetric avgTime;

    /**
     * Not volatile, and overwritten on every init call, unlike the metrics.
     */
    private static boolean collecting;

    public static boolean init(boolean collectMetrics, boolean ePTL) {
        // Both flags are updated on every call, but the bridge and metrics are created only by a
        // call that finds br null. The result is always true.
        collecting = collectMetrics;
        DH.ePTL = ePTL;
        if (br == null) {
            TakipiInternalP6AgentBridge bridge =
                    new ContextAgentBridgeV2(
                            "takipi-internal", "takipi-internal-client-id"
                    );


            callCount = bridge.createInternalCountMetric("takipiMethodContextCalls",
                    new Object[]{null, TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet()});


            failureCount = bridge.createInternalCountMetric("takipiMethodContextFailures",
                    new Object[]{null, TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet()});


            totalTime = bridge.createInternalSumMetric("takipiMethodContextTotalTime",
                    new Object[]{null, TakipiSdkMetricUnit.NANOSECONDS.name(),
                            null, null, Collections.emptySet()});


            avgTime = bridge.createInternalAverageMetric("takipiMethodContextAvgTime",
                    new Object[]{null, TakipiSdkMetricUnit.NANOSECONDS.name(),
                            null, null, Collections.emptySet()});


            br = bridge;
        }
        return true;
    }

    public static void csh() {
        CH.ts();
    }

    public static void cfh(TakipiInternalP1Context context, long fullOffsetTS, boolean isException) {
        try {
            if (collecting) {
                long endTS = System.nanoTime();
                // The duration is in nanoseconds, so fullOffsetTS must come from System.nanoTime.
                // A start of 1000 and an end of 4500 records 3500.
                double duration = (endTS - fullOffsetTS);

                // A null context records nothing, and any exception from the metrics is swallowed.
                if (context != null) {
                    callCount.increment(context, 1);

                    totalTime.add(context, duration);

                    avgTime.update(context, duration);

                    if (isException) {
                        failureCount.increment(context, 1);
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static void cfhN(TakipiInternalP1Context context, boolean exception) {

        if (br == null) {
            return;
        }

        // Uses the thread's cst$ as the start time. Unlike cfh, this path does not depend on
        // collecting; it only requires br to be set.
        double duration = (double) (System.nanoTime() - Thread.currentThread().cst$);

        callCount.increment(context, 1);

        totalTime.add(context, duration);

        avgTime.update(context, duration);

        if (exception) {
            failureCount.increment(context, 1);
        }
    }
}
