/*
 * Tracks the largest value seen for each context, starting from negative infinity so that the
 * first finite value always replaces it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;

import java.util.Set;

public final class MaxMetric extends DoubleMetricBase implements TakipiInternalP1MaxMetric {
    public MaxMetric(String namespace, String name, long handle, String label, String note, String unit, String tags, String reason, Set<String> labels) {
        super(namespace, name, handle, label, note, unit, tags, reason, labels, 2, Double.NEGATIVE_INFINITY);
    }

    @Override
    public final void update(TakipiInternalP1Context paramContext, double paramDouble) {
        recordDouble((MetricContext) paramContext, paramDouble);
    }

    @Override
    protected final boolean combineDouble(double current, double candidate, long[] target) {
        // When the current value is at least the candidate, the method returns false and target[1]
        // stays unwritten. For example, current 5 with candidate 3 keeps 5, while candidate 7 is
        // stored. A NaN on either side makes the test false, so the candidate is stored.
        if (current >= candidate) {
            return false;
        }
        storeDouble(candidate, target);
        return true;
    }

    @Override
    public final String toString() {
        return "Max metric: " + super.toString();
    }
}
