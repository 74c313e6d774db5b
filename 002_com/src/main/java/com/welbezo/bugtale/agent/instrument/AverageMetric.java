/*
 * Keeps a running average for each context slot, packing the average and the sample count into one
 * long. Each update goes through recordDouble, and the base class reads the slot into target[0]
 * before combineDouble writes the packed replacement into target[1].
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;

import java.util.Set;

public final class AverageMetric extends DoubleMetricBase implements TakipiInternalP1AverageMetric {
    private final long seed;

    public AverageMetric(String namespace, String metric, long handle, String label, String note, String unit, String tags, String reason, Set<String> filters) {
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, 6, 0.0, 1);

        this.seed = 1L;

        initialize();
    }

    private void initialize() {
        // A slot 0 that still holds 0.0 becomes 1, which under the packing reads as average 0 with
        // a count of 1.
        this.storage.compareAndSet(0, Double.doubleToRawLongBits(0.0D), 1L);
    }

    @Override
    public final void update(TakipiInternalP1Context paramContext, double paramDouble) {
        recordDouble((MetricContext) paramContext, paramDouble);
    }

    // The slot packs the running average as a float in the high 32 bits and the sample count in the low 32 bits
    @Override
    protected final boolean combineDouble(double oldValue, double newValue, long[] target) {
        int count = (int)target[0];
        double average = Float.intBitsToFloat((int)(target[0] >> 32));
        double total = average * count + newValue;
        int newCount = count + 1;
        // Example: average 2.0 over 3 samples, plus 6.0, gives (6 + 6) / 4 = 3.0, stored with
        // count 4; the average is narrowed to float before packing.
        total = total / newCount;
        target[1] = ((long) Float.floatToRawIntBits((float)total) << 32) | newCount;
        return true;
    }

    @Override
    public final String toString() {
        return "Average metric: " + super.toString();
    }
}
