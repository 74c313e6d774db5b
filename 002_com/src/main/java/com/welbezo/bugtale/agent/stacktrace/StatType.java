/*
 * Defines the stat kinds and the layout of a long[] of counters that each ThreadFrameAllocator
 * creates lazily. The three stats before AT_COUNTERS_SEP count per frame type, in rows of
 * FrameType.MAX cells. The five stats after it share single cells after those rows. Both handlers
 * do nothing unless TT.c.lAS is set, and every 2500th allocated frame logs the tail cells and
 * resets them.
 */
package com.welbezo.bugtale.agent.stacktrace;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.frames.v2.FrameType;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public enum StatType {
    // Stats used for handleAllocation
    INSTANTIATION,
    REUSE,
    GLOBAL_REUSE,

    // Stats used for handleStats
    AT_COUNTERS_SEP,
    STACK_DEPTH,
    MAX_STACK_DEPTH,
    MIN_STACK_DEPTH,
    ALLOCATED_FRAMES,
    RELEASED_FRAMES;

    /**
     * With F = FrameType.MAX, these slots are 3F through 3F+4, the cells after the three per-type
     * rows.
     */
    private static final int stackDepthSlot;
    private static final int maxStackDepthSlot;
    private static final int minStackDepthSlot;
    private static final int allocatedFramesSlot;
    private static final int releasedFramesSlot;

    // Total number of stats
    public static final int MAX;

    static {
        stackDepthSlot = (FrameType.MAX * AT_COUNTERS_SEP.ordinal());
        maxStackDepthSlot = stackDepthSlot + (MAX_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
        minStackDepthSlot = stackDepthSlot + (MIN_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
        allocatedFramesSlot = stackDepthSlot + (ALLOCATED_FRAMES.ordinal() - STACK_DEPTH.ordinal());
        releasedFramesSlot = stackDepthSlot + (RELEASED_FRAMES.ordinal() - STACK_DEPTH.ordinal());
        // MAX counts every constant, the separator included, so it is 9.
        MAX = StatType.values().length;
    }

    public static void handleAllocation(ThreadFrameAllocator pf, StatType t, FrameType frameType) {
        if(!TT.c.lAS){
            return;
        }

        long[] localsData = statsFor(pf);
        // t picks the row by its ordinal and frameType picks the column, so t must be one of the
        // three stats above AT_COUNTERS_SEP. Only INSTANTIATION is logged.
        long c = ++localsData[(t.ordinal() * FrameType.MAX) + frameType.ordinal()];
        if (t == INSTANTIATION) {
            LoggerUtil.info("Locals TLS stats: (T: " + t.toString()
                    + ", AT: " + frameType.toString()
                    + ", C: " + c
                    + ", TID: " + Thread.currentThread().getId() + ")");
        }
    }

    public static void handleStats(StatType t, ThreadFrameAllocator pf){
        handleStats(t, pf, 0L);
    }

    public static void handleStats(StatType t, ThreadFrameAllocator pf, long value) {
        if(!TT.c.lAS){
            return;
        }

        long[] localsData = statsFor(pf);
        long c;
        // Stack depth is stored rather than counted, and it also updates the running max and min.
        // The value argument is ignored for all other stats.
        if (t == STACK_DEPTH) {
            localsData[stackDepthSlot] = value;
            c = value;

            localsData[maxStackDepthSlot] = Math.max(value, localsData[maxStackDepthSlot]);
            localsData[minStackDepthSlot] = Math.min(value, localsData[minStackDepthSlot]);
        } else {
            // Other stats are incremented at 3F plus their offset from STACK_DEPTH; for example,
            // ALLOCATED_FRAMES goes to 3F+3.
            c = ++localsData[(AT_COUNTERS_SEP.ordinal() * FrameType.MAX) + ((t.ordinal() - AT_COUNTERS_SEP.ordinal() - 1))];
        }

        // Report and reset frame stats every 2500 allocated frames
        if (t == StatType.ALLOCATED_FRAMES && c % 2500 == 0) {
            // The allocated count is zeroed inside this call, so with steady calls it fires again
            // after another 2500.
            logAndResetFrameStats(localsData);
        }
    }

    private static void logAndResetFrameStats(long[] localsData) {
        long sd = localsData[stackDepthSlot];
        long ssd = localsData[maxStackDepthSlot];
        // Max and min restart from the current depth, and the allocated and released counts
        // restart at zero, while the per-type rows are kept.
        localsData[maxStackDepthSlot] = sd;
        long ssdm = localsData[minStackDepthSlot];
        localsData[minStackDepthSlot] = sd;
        long a = localsData[allocatedFramesSlot];
        localsData[allocatedFramesSlot] = 0;
        long r = localsData[releasedFramesSlot];
        localsData[releasedFramesSlot] = 0;
        LoggerUtil.info("Frame TLS stats: (SD: " + sd
                    + ", MaxSD: " + ssd
                    + ", MinSD: " + ssdm
                    + ", A: " + a
                    + ", R: " + r
                    + ", TID: " + Thread.currentThread().getId() + ")");
    }

    private static long[] statsFor(ThreadFrameAllocator pf) {
        long[] localsStats = pf.localsData;
        if (localsStats != null) {
            return localsStats;
        }

        // The array holds 3F per-type cells plus the 9 - 3 - 1 = 5 cells from STACK_DEPTH to
        // RELEASED_FRAMES.
        int numCounters = (AT_COUNTERS_SEP.ordinal() * FrameType.MAX) + (StatType.MAX - AT_COUNTERS_SEP.ordinal() - 1);
        localsStats = new long[numCounters];
        pf.localsData = localsStats;

        return localsStats;
    }
}
