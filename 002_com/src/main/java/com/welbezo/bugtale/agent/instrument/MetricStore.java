/*
 * Keeps a process-wide registry of UnsafeLongArray metrics, indexed in registration order, plus
 * one reusable buffer for reading them. Registration runs under a lock and doubles the backing
 * array when it is full. readSnapshot copies a metric's values into the shared buffer, optionally
 * resetting them, and returns that buffer.
 */
package com.welbezo.bugtale.agent.instrument;

public final class MetricStore {
    /**
     * This field must stay above INSTANCE, because static fields initialize in textual order and
     * building INSTANCE sizes snapshotBuffer from it; for example, a cap of 100 contexts gives 4 +
     * 800 = 804.
     */
    private static final int SLOT_COUNT = 4 + (ContextKeys.getMaxContexts() << 3);
    private static final MetricStore INSTANCE = new MetricStore();

    private final long[] snapshotBuffer = new long[SLOT_COUNT];
    private final Object lock = new Object();

    private UnsafeLongArray[] metrics = new UnsafeLongArray[20];
    private int metricCount = 0;

    public static UnsafeLongArray getMetric(int index) {
        if (index < 0 || index >= INSTANCE.metricCount) {
            return null;
        }
        return INSTANCE.metrics[index];
    }

    public static int registerArrayMetric(int size) {
        synchronized (INSTANCE.lock) {
            return INSTANCE.register(new UnsafeLongArray(new long[size]));
        }
    }

    public static int registerLongMetric(long initialValue) {
        synchronized (INSTANCE.lock) {
            return INSTANCE.register(new UnsafeLongArray(initialValue));
        }
    }

    private int register(UnsafeLongArray metric) {
        grow();
        this.metrics[metricCount++] = metric;
        return metricCount - 1;
    }

    private void grow() {
        if (metricCount < metrics.length) {
            return;
        }
        UnsafeLongArray[] expanded = new UnsafeLongArray[metrics.length << 1];
        System.arraycopy(metrics, 0, expanded, 0, metrics.length);
        metrics = expanded;
    }

    public static long[] readSnapshot(int index, boolean reset, int offset, long resetValue) {
        UnsafeLongArray metric = getMetric(index);
        if (metric == null || metric.values == null) {
            return null;
        }
        if (metric.values.length > INSTANCE.snapshotBuffer.length) return null;

        if (reset) {
            metric.copyAndReset(INSTANCE.snapshotBuffer, offset, resetValue);
        } else {
            System.arraycopy(metric.values, 0, INSTANCE.snapshotBuffer, 0, metric.values.length);
        }
        // The same array is returned on every call, so a later call overwrites it, and entries
        // past this metric's length keep data from earlier reads.
        return INSTANCE.snapshotBuffer;
    }

    /**
     * For a metric made by registerLongMetric this returns the initialValue, which that
     * constructor stores as the offset. Array metrics report the long[] base offset, and an
     * unknown index gives 0.
     */
    public static long getMetricOffset(int index) {
        UnsafeLongArray metric = getMetric(index);
        if (metric == null)
            return 0L;
        return metric.offset;
    }
}
