/*
 * Counts events for each context: increment widens the int to long and hands it to recordLong, and
 * combineLong adds it to the slot's current value, which LongMetricBase has read into target[0].
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;

import java.util.Set;

public final class CountMetric extends LongMetricBase implements TakipiInternalP1CountMetric {
    public CountMetric(String namespace, String metric, long handle, String label, String note, String unit, String tags, String reason, Set<String> filters) {
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, 3, 0L);
    }

    @Override
    public final void increment(TakipiInternalP1Context paramContext, int paramInt) {
        recordLong((MetricContext) paramContext, paramInt);
    }

    @Override
    protected final boolean combineLong(long oldValue, long newValue, long[] target) {
        // Example: a slot at 5 incremented by 2 becomes 7; long addition wraps on overflow, and a
        // negative increment lowers the count.
        super.storeLong(oldValue + newValue, target);
        return true;
    }

    @Override
    public final String toString() {
        return "Count metric: " + super.toString();
    }
}
