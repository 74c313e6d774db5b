/*
 * Keeps allocation and frame statistics in a long array stored in FrameCache.longBuffer, and only
 * while TT.c.lAS is set. handleAllocation counts allocations per counter type and AT, logging each
 * INSTANTIATION. handleStats tracks stack depth and frame counts and logs a summary once per
 * period. Constants before AT_COUNTERS_SEP index a block of AT.MAX counters each; constants after
 * it index single slots.
 */
package com.welbezo.bugtale.agent.a.stt;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.instrument.FrameCache;

public enum CT {
    INSTANTIATION,
    REUSE,
    GLOBAL_REUSE,
    AT_COUNTERS_SEP,
    STACK_DEPTH,
    MAX_STACK_DEPTH,
    MIN_STACK_DEPTH,
    ALLOCATED_FRAMES,
    RELEASED_FRAMES;

    /**
     * Frame stats begin right after the per-AT block, and each one is offset by its distance from
     * STACK_DEPTH: MAX_STACK_DEPTH (ordinal 5) sits at stackDepthIndex + 1 and RELEASED_FRAMES at
     * + 4.
     */
    private static final int stackDepthIndex = AT_COUNTERS_SEP.ordinal() * AT.MAX;
    private static final int maxStackDepthIndex = stackDepthIndex + (MAX_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
    private static final int minStackDepthIndex = stackDepthIndex + (MIN_STACK_DEPTH.ordinal() - STACK_DEPTH.ordinal());
    private static final int allocatedFramesIndex = stackDepthIndex + (ALLOCATED_FRAMES.ordinal() - STACK_DEPTH.ordinal());
    private static final int releasedFramesIndex = stackDepthIndex + (RELEASED_FRAMES.ordinal() - STACK_DEPTH.ordinal());
    public static final int MAX = values().length;

    public static void handleAllocation(FrameCache cache, CT type, AT allocationType) {
        if (!TT.c.lAS) return;

        long[] counters = getCounters(cache);
        // Only types before AT_COUNTERS_SEP fit here; for example, REUSE (ordinal 1) with an AT of
        // ordinal 2 hits counter AT.MAX + 2.
        int index = type.ordinal() * AT.MAX + allocationType.ordinal();
        long newCount = ++counters[index];
        if(type == INSTANTIATION){
            LoggerUtil.info("Locals TLS stats: (T: " + type.toString() + ", AT: " +
                            allocationType.toString() + ", C: " + newCount +
                            ", TID: " + Thread.currentThread().getId() + ")");
        }
    }

    public static void handleStats(CT type, FrameCache cache) {
        handleStats(type, cache, 0);
    }

    public static void handleStats(CT type, FrameCache cache, long value) {
        if (!TT.c.lAS) return;
        long[] counters = getCounters(cache);
        long newCount;

        // STACK_DEPTH stores the given value rather than counting, and widens the period's max and
        // min around it.
        if(type == CT.STACK_DEPTH) {
            counters[stackDepthIndex] = newCount = value;
            counters[maxStackDepthIndex] = Math.max(newCount, counters[maxStackDepthIndex]);
            counters[minStackDepthIndex] = Math.min(newCount, counters[minStackDepthIndex]);
        }
        else{
            // ALLOCATED_FRAMES (ordinal 7) gives 7 - 3 - 1 = 3, the same slot as
            // allocatedFramesIndex.
            int count = type.ordinal() - AT_COUNTERS_SEP.ordinal() - 1;
            newCount = ++counters[AT_COUNTERS_SEP.ordinal() * AT.MAX + count];
        }

        // every 2500 allocated frames: log the frame stats and start a new period
        if((type == CT.ALLOCATED_FRAMES) && (newCount % 2500 == 0)) {
            long stackDepth = counters[stackDepthIndex];
            long maxStackDepth = counters[maxStackDepthIndex];
            // Max and min restart from the current depth, and the frame counters restart at zero,
            // so each period covers 2500 allocations.
            counters[maxStackDepthIndex] = stackDepth;
            long minStackDepth = counters[minStackDepthIndex];
            counters[minStackDepthIndex] = stackDepth;
            long allocatedFrames = counters[allocatedFramesIndex];
            counters[allocatedFramesIndex] = 0;
            long releasedFrames = counters[releasedFramesIndex];
            counters[releasedFramesIndex] = 0;
            LoggerUtil.info("Frame TLS stats: (SD: " + stackDepth +
                    ", MaxSD: " + maxStackDepth +
                    ", MinSD: " + minStackDepth +
                    ", A: " + allocatedFrames +
                    ", R: " + releasedFrames +
                    ", TID: " + Thread.currentThread().getId() + ")");
        }
    }

    // per allocation type counters first, followed by one counter per frame stat
    private static long[] getCounters(FrameCache cache){
        long[] result = cache.longBuffer;
        if (result != null) {
            return result;
        }
        // Created on the first call for a cache; its length is 3 * AT.MAX plus the 5 frame-stat
        // slots.
        result = new long[AT_COUNTERS_SEP.ordinal() * AT.MAX + (MAX - AT_COUNTERS_SEP.ordinal() - 1)];
        cache.longBuffer = result;

        return result;
    }

}
