package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Arrays;

/**
 * Tracks the verifier types of a method's local variables as ASM frame entries
 * ({@link Opcodes} type constants or internal class names).
 *
 * <p>{@link Opcodes#LONG} and {@link Opcodes#DOUBLE} take one array entry but
 * two JVM local slots, so entries and slots are counted separately.</p>
 */
public final class Frame {

    /**
     * Reported as {@code MI}; set to the array length by {@link #markInputsFromTop()}.
     */
    private int stackSize;

    /**
     * Reported as {@code IAI}: number of array entries in use.
     */
    private int localCount;

    /**
     * Reported as {@code IAL}: number of JVM local slots in use.
     */
    private int typeCount;

    /**
     * The backing frame entry array, one entry per local variable.
     */
    private Object[] slots;

    /**
     * Construct an empty frame with no entries.
     */
    public Frame() {
        this(0, 0);
    }

    /**
     * Construct a frame whose backing array has {@code stackDepth} entries.
     *
     * @param localSlots initial entry count and {@code MI} value
     * @param stackDepth backing array length and initial slot count
     */
    public Frame(int localSlots, int stackDepth) {
        this.slots = new Object[stackDepth];
        this.localCount = localSlots;
        this.stackSize = localSlots;
        this.typeCount = stackDepth;
    }

    /**
     * Ensure the backing array is at least {@code size} elements,
     * expanding and filling new slots with {@link Opcodes#TOP}.
     *
     * @param size minimum required array size
     */
    public final void ensureSize(int size) {
        if (this.slots.length >= size) return;
        Object[] arr = new Object[size];
        Arrays.fill(arr, Opcodes.TOP);
        System.arraycopy(this.slots, 0, arr, 0, this.slots.length);
        this.slots = arr;
    }

    /**
     * Clear all state, resetting to the "no information" condition.
     * Equivalent to a frame full of {@link Opcodes#TOP} slots.
     */
    public final void clear() {
        this.localCount = this.stackSize = this.typeCount = 0;
        Arrays.fill(this.slots, 0, this.slots.length, Opcodes.TOP);
    }

    /**
     * Append the contents of {@code src} into this frame starting at position {@code MI},
     * growing all counters accordingly.
     *
     * @param src frame whose slots are to be appended
     */
    public final void merge(Frame src) {
        System.arraycopy(src.slots, 0, this.slots, this.stackSize, src.stackSize);
        this.localCount += src.localCount;
        this.stackSize += src.stackSize;
        this.typeCount += src.typeCount;
    }

    /**
     * Bulk-load type codes from {@code codes[0 .. end-1]} into this frame.
     * Equivalent to {@code pushTypes(codes, end, 0)}.
     *
     * @param codes type codes to load
     * @param end   number of codes to process (exclusive upper bound)
     * @return the index in {@code codes} one past the last consumed entry
     */
    public final int pushAll(Object[] codes, int end) {
        return this.pushTypes(codes, end, 0);
    }

    /**
     * Load type codes from {@code codes[start .. end-1]} into this frame's free entries,
     * counting {@link Opcodes#LONG}/{@link Opcodes#DOUBLE} as two JVM slots.
     *
     * <p>The method stops early once all slots of the backing array are used,
     * returning the index of the first unprocessed source entry.</p>
     *
     * @param codes type codes to load
     * @param end   exclusive end index into {@code codes}
     * @param start starting index into {@code codes}
     * @return index of the next unconsumed entry in {@code codes}
     */
    public final int pushTypes(Object[] codes, int end, int start) {
        int i = this.typeCount;
        int j = start;
        int k = this.localCount; // k tracks write position in slots[]
        int length = this.slots.length;
        for (;
             j < end && i < length;
             ++i) {
            Object type;
            this.slots[k] = type = codes[j];
            // Wide types take 2 JVM slots -> advance the slot counter an extra step
            if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
                ++i;
            }
            ++j;
            ++k;
        }
        this.stackSize = k + (length - i);
        this.localCount = k;
        this.typeCount = i;
        return j;
    }

    /**
     * Remove the last {@code count} entries from this frame.
     *
     * <p>Walks backward from the last used entry; each removed
     * {@link Opcodes#LONG}/{@link Opcodes#DOUBLE} frees two JVM slots.
     * The freed range is filled with {@link Opcodes#TOP} and counters are adjusted.</p>
     *
     * @param count number of entries to remove
     * @return actual number of entries removed (may be less than {@code count} if
     *         the frame is smaller)
     */
    public final int pop(int count) {
        int k = this.localCount;
        int i = count;
        int j = 0;
        while (i > 0 && k > 0) {
            Object type;
            if ((type = this.slots[k - 1]) == Opcodes.LONG || type == Opcodes.DOUBLE) {
                ++j;
            }
            --i;

            --k;
            ++j;
        }
        Arrays.fill(this.slots, k, k + j, Opcodes.TOP);
        this.stackSize = this.stackSize - (this.localCount - k) + j;
        this.localCount = k;
        this.typeCount -= j;
        return count - i;
    }

    /**
     * Return a human-readable representation of the frame for debug logging.
     * Format: <pre>{@code "MI: {stackSize}, IAI: {localCount}, IAL: {typeCount}, A: {slots}"}</pre>
     */
    @Override
    public final String toString() {
        return "MI: " + this.stackSize
                + ", IAI: " + this.localCount
                + ", IAL: " + this.typeCount
                + ", A: " + Arrays.toString(this.slots);
    }

    public final boolean isEmpty() {
        return this.localCount == 0;
    }

    public final boolean isFull() {
        return this.typeCount == this.slots.length;
    }

    /**
     * Return {@code true} when the used entry count equals the {@code MI} value.
     */
    public final boolean isComplete() {
        return this.localCount == this.stackSize;
    }

    public final int getTypeCount() {
        return this.typeCount;
    }

    public final int getLocalCount() {
        return this.localCount;
    }

    public final int getMaxLocals() {
        return this.slots.length;
    }

    public final int getStackSize() {
        return this.stackSize;
    }

    public final Object[] getSlots() {
        return this.slots;
    }

    public final Object get(int index) {
        return this.slots[index];
    }

    public final void set(int index, Object value) {
        this.slots[index] = value;
    }

    /**
     * Recompute the counters from the leading entries that are not
     * {@link Opcodes#TOP}, and set {@code MI} to the array length.
     */
    public final void markInputsFromTop() {
        int i = 0;
        int j = 0;

        Object type;
        while (i < this.slots.length && (type = this.slots[i]) != Opcodes.TOP) {
            if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
                ++j;
            }
            ++i;

            ++j;
        }
        this.typeCount = j;
        this.localCount = i;
        this.stackSize = this.slots.length;
    }
}
