/*
 * Base for metrics whose slot values are doubles kept as raw long bits. recordDouble checks that
 * the context carries this metric's handle and then calls tryUpdate with the context's index.
 * updateSlot reads the current double, puts its bits in target[0] and lets the subclass write a
 * replacement into target[1] through storeDouble.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Set;

public abstract class DoubleMetricBase extends AbstractMetric {
    public DoubleMetricBase(String namespace, String metric, long handle,
                            String label, String note, String unit,
                            String tags, String reason, Set<String> filters, int type, double initialValue) {
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, type,
                Double.doubleToRawLongBits(initialValue));
    }

    /**
     * Forwards type 6, an initial value of 0.0 and 1, whatever type, initialValue and variant are
     * given.
     */
    protected DoubleMetricBase(String namespace, String metric, long handle,
                               String label, String note, String unit,
                               String tags, String reason, Set<String> filters,
                               int type, double initialValue, int variant) {
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, 6,
                Double.doubleToRawLongBits(0.0D), 1);
    }


    /**
     * Forwards the given type with NaN as the starting value, whatever initialValue, variant and
     * mode are.
     */
    public DoubleMetricBase(String namespace, String metric, long handle,
                            String label, String note, String unit,
                            String tags, String reason, Set<String> filters, int type, double initialValue, int variant, int mode) {
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, type,
                Double.doubleToRawLongBits(Double.NaN), 0, 1);
    }


    public final int recordDouble(MetricContext context, double value) {
        // A context made by a different bridge carries a different handle, so pairing it with this
        // metric is rejected here.
        if (getHandle() != context.getHandle()) {
            throw new IllegalArgumentException("Context and metric do not originate from the same client");
        }
        return tryUpdate(context.getIndex(), 0L, value);
    }

    protected abstract boolean combineDouble(double oldValue, double newValue, long[] target);

    @Override
    protected final boolean updateSlot(int index, long longValue, double doubleValue, long[] target) {
        double d = this.storage.readDouble(index);
        target[0] = Double.doubleToRawLongBits(d);
        return combineDouble(d, doubleValue, target);
    }

    public static void storeDouble(double value, long[] target) {
        target[1] = Double.doubleToRawLongBits(value);
    }
}
