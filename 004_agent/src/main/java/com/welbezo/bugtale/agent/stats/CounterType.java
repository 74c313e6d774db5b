/*
 * Counts allocation and stack-depth statistics in one long array stored on an ObjectPool. The
 * first part of the array has one slot for each pair of an allocation counter type (the constants
 * before AT_COUNTERS_SEP) and a FrameType. After it comes one slot for each stack counter. Both
 * handlers do nothing unless allocation stats are enabled. handleStats also logs periodically and
 * resets the frame figures.
 */
package com.welbezo.bugtale.agent.stats;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.exceptiontrack.TransformSettings;
import com.welbezo.bugtale.agent.frames.v2.FrameType;
import com.welbezo.bugtale.agent.instrument.ObjectPool;

/**
 * Definitions for thread local statistics about allocation and stack frame data.
 *
 * AT_COUNTERS_SEP separates the per-FrameType allocation counters from the stack frame counters.
 */
public enum CounterType {

	INSTANTIATION, REUSE, GLOBAL_REUSE, AT_COUNTERS_SEP, STACK_DEPTH, MAX_STACK_DEPTH, MIN_STACK_DEPTH, ALLOCATED_FRAMES, RELEASED_FRAMES;

	/**
	 * With AT_COUNTERS_SEP at ordinal 3, the stack slots start at 3*FrameType.MAX: STACK_DEPTH is
	 * +0, MAX is +1, MIN is +2, ALLOCATED_FRAMES is +3 and RELEASED_FRAMES is +4.
	 */
	private static final int stackDepthSlot = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX;
	private static final int maxStackDepthSlot = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
			+ (CounterType.MAX_STACK_DEPTH.ordinal() - CounterType.STACK_DEPTH.ordinal());
	private static final int minStackDepthSlot = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
			+ (CounterType.MIN_STACK_DEPTH.ordinal() - CounterType.STACK_DEPTH.ordinal());
	private static final int allocatedFramesSlot = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
			+ (CounterType.ALLOCATED_FRAMES.ordinal() - CounterType.STACK_DEPTH.ordinal());
	private static final int releasedFramesSlot = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
			+ (CounterType.RELEASED_FRAMES.ordinal() - CounterType.STACK_DEPTH.ordinal());
	/**
	 * This is 9, the count of all constants including the separator, and is unrelated to
	 * FrameType.MAX.
	 */
	public static final int MAX = CounterType.values().length;

	public static void handleAllocation(final ObjectPool pool, CounterType counterType, FrameType frameType) {
		if (!TransformSettings.config.allocationStatsEnabled) {
			return;
		}
		final long[] counterHitArray = counterArray(pool);
		// For example, REUSE (ordinal 1) with a frame type of ordinal 2 gives index FrameType.MAX
		// + 2. Only the three constants before the separator keep the index inside the allocation
		// region.
		final int counterIndex = counterType.ordinal() * FrameType.MAX + frameType.ordinal();
		long value = ++counterHitArray[counterIndex];
		// Instantiations are logged on every hit, while reuses are only counted.
		if (counterType == CounterType.INSTANTIATION) {
			LoggerUtil.info("Locals TLS stats: (T: " + counterType.toString() + ", AT: " + frameType.toString() + ", C: " + value +
"" + ", TID: " + Thread.currentThread().getId() + ")");
		}
	}

	/**
	 * Passes depth 0, which only STACK_DEPTH reads; the other types ignore the depth.
	 */
	public static void handleStats(CounterType statsType, final ObjectPool pool) {
		handleStats(statsType, pool, 0L);
	}

	public static void handleStats(CounterType counterType, final ObjectPool pool, final long stackDepth) {
		if (!TransformSettings.config.allocationStatsEnabled) {
			return;
		}
		final long[] counterHitArray = counterArray(pool);

		// Calculate stack depth stats
		final long value;
		if (counterType == CounterType.STACK_DEPTH) {

			// Current depth
			counterHitArray[stackDepthSlot] = stackDepth;
			value = stackDepth;

			// Max depth
			final long maxStackDepth = counterHitArray[maxStackDepthSlot];
			counterHitArray[maxStackDepthSlot] = Math.max(stackDepth, maxStackDepth);

			// Min depth
			final long minStackDepth = counterHitArray[minStackDepthSlot];
			// A new array starts at 0, so for non-negative depths the minimum stays 0 until the
			// periodic reset below copies the current depth into it.
			counterHitArray[minStackDepthSlot] = Math.min(stackDepth, minStackDepth);

		} else {
			// For example, ALLOCATED_FRAMES (ordinal 7) gives offset 7-3-1=3, which is the same
			// slot as allocatedFramesSlot.
			final int counterIndex = CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
					+ ((counterType.ordinal() - CounterType.AT_COUNTERS_SEP.ordinal() - 1));
			value = ++counterHitArray[counterIndex];
		}

		//Not logging every time - resetting others
		if (counterType == CounterType.ALLOCATED_FRAMES && value % 2500 == 0) {

			final long currentStackDepth = counterHitArray[stackDepthSlot];
			final long maxStackDepth = counterHitArray[maxStackDepthSlot];
			counterHitArray[maxStackDepthSlot] = currentStackDepth;
			final long minStackDepth = counterHitArray[minStackDepthSlot];
			counterHitArray[minStackDepthSlot] = currentStackDepth;
			final long allocatedFrames = counterHitArray[allocatedFramesSlot];
			counterHitArray[allocatedFramesSlot] = 0;
			final long releasedFrames = counterHitArray[releasedFramesSlot];
			counterHitArray[releasedFramesSlot] = 0;

			LoggerUtil.info("Frame TLS stats: (" + "" + "SD: " + currentStackDepth + ", MaxSD: " + maxStackDepth +
					", MinSD: " + minStackDepth + ", A: " + allocatedFrames + ", R: " + releasedFrames + ", TID: " +
					Thread.currentThread().getId() + ")");
		}
	}

	/**
	 * Fetches the counter array stored on the pool, creating it on first use.
	 */
	private static long[] counterArray(final ObjectPool pool) {
		// The array is created lazily and sized as 3*FrameType.MAX allocation slots plus 9-3-1=5
		// stack slots, and every later call on the same pool reuses it.
		long[] counterHitArray = pool.longBuffer;
		if (counterHitArray == null) {
			counterHitArray = new long[CounterType.AT_COUNTERS_SEP.ordinal() * FrameType.MAX
					+ (MAX - CounterType.AT_COUNTERS_SEP.ordinal() - 1)];
			pool.longBuffer = counterHitArray;
		}
		return counterHitArray;
	}

}
