/*
 * Reads, compare-and-swaps and drains long values through sun.misc.Unsafe, addressing each element
 * as a byte offset from the long[] base or from a raw offset. MetricStore creates one for each
 * registered metric and uses copyAndReset to copy and clear a snapshot in one pass.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UnsafeUtil;

import sun.misc.Unsafe;

public final class UnsafeLongArray {
    private static final Unsafe unsafe = UnsafeUtil.get();
    private static final int BASE_OFFSET;
    private static final int INDEX_SCALE;
    protected final long[] values;
    protected final long offset;

    static {
        long[] sample = new long[0];
        BASE_OFFSET = unsafe.arrayBaseOffset(sample.getClass());
        INDEX_SCALE = unsafe.arrayIndexScale(sample.getClass());
    }

    public UnsafeLongArray() {
        this(null, 0L);
    }

    protected UnsafeLongArray(long value) {
        this(null, value);
    }

    protected UnsafeLongArray(long[] array) {
        this(array, BASE_OFFSET);
    }


    private UnsafeLongArray(long[] array, long offset) {
        this.values = array;
        this.offset = offset;
    }

    public final long readLong(int index) {
        long addr = byteOffset(index);
        return unsafe.getLong(this.values, addr);
    }

    public final double readDouble(int index) {
        long addr = byteOffset(index);
        return unsafe.getDouble(this.values, addr);
    }

    public final boolean compareAndSet(int index, long expect, long update) {
        long addr = byteOffset(index);
        return unsafe.compareAndSwapLong(this.values, addr, expect, update);
    }

    private long byteOffset(int index) {
        // Example: with a base of 16 and a scale of 8, index 3 sits at byte 40.
        return this.offset + INDEX_SCALE * index;
    }

    // Copies the first offset values as they are, then atomically swaps each remaining
    // value for resetValue while keeping what it held before the swap
    public final void copyAndReset(long[] dest, int offset, long resetValue) {
        // The offset parameter counts elements and hides the field of the same name, while
        // byteOffset still adds the field's base; an offset past the end copies nothing.
        if (offset > this.values.length) {
            return;
        }
        int i = 0;
        while (i < offset) {
            dest[i] = this.values[i];
            i++;
        }

        long addr = byteOffset(i);
        while (i < this.values.length) {
            dest[i] = this.values[i];
            // A value already equal to resetValue is copied without a swap, and a failed swap
            // rereads and retries. For example, values [5, 9, 3] with offset 1 and reset 0 give
            // dest [5, 9, 3] and leave the array as [5, 0, 0].
            while ((dest[i] != resetValue) &&
                    (!unsafe.compareAndSwapLong(this.values, addr, dest[i], resetValue))) {
                dest[i] = this.values[i];
            }
            i++;
            addr += INDEX_SCALE;
        }
    }
}
