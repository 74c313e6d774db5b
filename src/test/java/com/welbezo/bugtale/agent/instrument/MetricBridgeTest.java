package com.welbezo.bugtale.agent.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1Metric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import java.util.Arrays;
import host.HostRun;
import org.junit.jupiter.api.Test;

class MetricBridgeTest {

    @Test
    void sdkMetricsCreatedThroughTheBridgeHoldTheAggregateUnderTheHost() throws Exception {
        String out = HostRun.run("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent", "target/test-classes", MetricBridgeTest.class.getName(), "");
        assertTrue(out.contains("sum 10.0 count 3 max 5.0\ncleared [0, 0, 0, 0]"), out);
    }

    // An SDK caller: one context, values 2, 5 and 3; prints what the host reads from each metric's slots.
    public static void main(String[] args) {
        MetricBridge bridge = new MetricBridge("ns", "app");
        TakipiInternalP1Context context = bridge.createInternalContext(MetricBridgeTest.class);
        TakipiInternalP1SumMetric sum = bridge.createInternalSumMetric("sum", null, null, null, null);
        TakipiInternalP1CountMetric count = bridge.createInternalCountMetric("count", null, null, null, null);
        TakipiInternalP1MaxMetric max = bridge.createInternalMaxMetric("max", null, null, null, null);
        for (int v : new int[] {2, 5, 3}) {
            sum.add(context, v);
            count.increment(context, 1);
            max.update(context, v);
        }
        double s = 0, m = Double.NEGATIVE_INFINITY;
        long c = 0;
        for (int slot = 0; slot < 4; slot++) {
            s += Double.longBitsToDouble(MetricStore.readSnapshot(0, false, 0, 0)[slot]);
            c += MetricStore.readSnapshot(1, false, 0, 0)[slot];
            m = Math.max(m, Double.longBitsToDouble(MetricStore.readSnapshot(2, false, 0, 0)[slot]));
        }
        System.out.println("sum " + s + " count " + c + " max " + m);
        ((TakipiInternalP1Metric) count).clear(context);
        System.out.println("cleared " + Arrays.toString(Arrays.copyOf(MetricStore.readSnapshot(1, false, 0, 0), 4)));
    }
}
