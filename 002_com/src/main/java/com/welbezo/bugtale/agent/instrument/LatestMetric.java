/*
 * Records the most recently set value for each context: combineDouble ignores the current slot
 * value and always writes the provided one. The slot starts at NaN through the DoubleMetricBase
 * constructor that takes a mode.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;

import java.util.Set;

public final class LatestMetric extends DoubleMetricBase implements TakipiInternalP1LatestMetric {
    public LatestMetric(String namespace, String metric, long handle,
                        String label, String note, String unit,
                        String tags, String reason, Set<String> filters) {
        // These trailing arguments select the constructor that passes NaN itself, so type 4 is
        // forwarded and the slot starts as NaN.
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, 4, Double.NaN, 0, 1);

    }

    @Override
    public final void set(TakipiInternalP1Context paramContext, double paramDouble) {
        recordDouble((MetricContext) paramContext, paramDouble);
    }

    @Override
    protected final boolean combineDouble(double used, double provided, long[] combined) {
        super.storeDouble(provided, combined);
        return true;
    }

    @Override
    public final String toString() {
        return "Latest metric: " + super.toString();
    }
}
