/*
 * Base for metrics whose slots hold plain longs. recordLong checks the context's handle and then
 * calls tryUpdate with the value in the long position and 0.0 in the double position. updateSlot
 * reads the current long into target[0] before the subclass combines.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Set;

public abstract class LongMetricBase extends AbstractMetric {
    protected LongMetricBase(String namespace, String metric, long handle,
                             String label, String note, String unit,
                             String tags, String reason, Set<String> filters, int type, long initialValue) {
        // Forwards type 3 and a starting value of 0, whatever type and initialValue are given.
        super(namespace, metric, handle, label, note, unit, tags, reason, filters, 3, 0L);
    }


    protected final int recordLong(MetricContext context, long value) {
        if (getHandle() != context.getHandle()) {
            throw new IllegalArgumentException("Context and metric do not originate from the same client");
        }
        return tryUpdate(context.getIndex(), value, 0.0D);
    }

    protected abstract boolean combineLong(long oldValue, long newValue, long[] target);

    protected static void storeLong(long value, long[] target) {
        target[1] = value;
    }

    @Override
    protected final boolean updateSlot(int index, long longValue, double doubleValue, long[] target) {
        long current = this.storage.readLong(index);
        target[0] = current;
        return combineLong(current, longValue, target);
    }
}
