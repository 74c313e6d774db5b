/*
 * Base of the agent's metrics, each owning a block of longs whose address comes from MH.cm and
 * which is accessed through Unsafe. Each context index gets a row of stripes. An update starts at
 * a stripe chosen by hashing the thread id and lets the subclass compute the new value. The value
 * is then installed by compare-and-swap, moving to another stripe on contention. clear resets a
 * context's whole row.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1Metric;

import java.util.Set;

import sun.misc.Unsafe;

public abstract class MetricBase extends AgentRecordBase implements TakipiInternalP1Metric {
	/**
	 * Package-visible; AverageMetricImpl writes to it directly.
	 */
	final long	baseAddress;
	private final int slots;
	private final long resetValue;
	private final int spaceIndex;

	protected MetricBase(final String clientName, final String clientVersion,
			final long clientHandle, final String name,
			final String description, final String subsystem,
			final String dimension, final String aggregation,
			final Set<String> tags,
			final int type,
			final long resetValue) {
		this(clientName, clientVersion, clientHandle, name, description,
				subsystem, dimension, aggregation, tags,
				type, resetValue,
				0,
				4);
	}
	
	protected MetricBase(final String clientName, final String clientVersion,
			final long clientHandle, final String name,
			final String description, final String subsystem,
			final String dimension, final String aggregation,
			final Set<String> tags,
			final int type,
			final long resetValue,
			final int spaceIndex) {
		this(clientName, clientVersion, clientHandle, name, description,
				subsystem, dimension, aggregation, tags,
				type, resetValue,
				spaceIndex,
				4);
	}

	protected MetricBase(final String clientName, final String clientVersion,
			final long clientHandle, final String name,
			final String description, final String subsystem,
			final String dimension, final String aggregation,
			final Set<String> tags,
			final int type,
			final long resetValue,
			final int spaceIndex,
			final int maxStripes) {
		super(clientName, clientVersion, clientHandle, name);
		String[] normedTags = new String[tags.size()];
		
		int tagIdx = 0;
		for (String tag : tags) {
			// Tags are normalized before being passed on; an empty set gives an empty array.
			normedTags[tagIdx++] = InsnHelper.normalizePath(tag);
		}
		
		long baseAddr = MH.cm(
			clientHandle,
			name,
			description,
			subsystem,
			dimension,
			aggregation,
			normedTags,
			type,
			spaceIndex,
			2048,
			maxStripes,
			resetValue);
		
		// A zero address makes the constructor throw instead of keeping an unusable metric.
		if (baseAddr == 0) {
			throw new RuntimeException("Error creating metric " + name);
		}
		
		this.baseAddress = baseAddr;
		this.slots = maxStripes;
		this.resetValue = resetValue;
		this.spaceIndex = spaceIndex;
	}
	
	@Override
	public void clear(final TakipiInternalP1Context context) {
		ClientContext ctx = (ClientContext)context;
		int contextIndex = ctx.index;
		
		long initial = resetValue;
		
		Unsafe unsafe = UnsafeUtil.get();
		// Every stripe of the row is reset, since updates from different threads land on different
		// stripes.
		for (int slot = 0; slot < slots; slot++) {
			long slotAddr = slotAddress(contextIndex, slot);
			unsafe.putLongVolatile(null, slotAddr, initial);
		}
	}
	
	protected abstract boolean applyUpdate(	final Unsafe unsafe,
			final long slotAddress, final long param, final double value,
			final long[] resultSlot);

	protected final int tryUpdate(final int index, final long param, final double value) {
		final long currentThread = Thread.currentThread().getId();
		final int mix = mix((int)currentThread);
		int slot = mix;
		// Two tries per stripe; with 4 stripes that allows 8 attempts.
		int maxAttempts = 2 * slots;
		long[] resultSlot = new long[2];
		Unsafe unsafe = UnsafeUtil.get();

		for (int i = 0; i < maxAttempts; i++) {
			// The mask needs slots to be a power of two, as the 4 and 1 passed by the shown
			// constructors are; with 1, every attempt hits stripe 0.
			int slotIndex = slot & (slots - 1);
			long slotAddr = slotAddress(index, slotIndex);
			boolean set = applyUpdate(unsafe, slotAddr, param, value, resultSlot);
			if (!set) {
				// Returns the number of attempts made so far, 0 when combine refuses on the first
				// try.
				return i; // failed to apply update - no reason to retry
			}

			boolean updated = unsafe.compareAndSwapLong(null, slotAddr, 
					resultSlot[0], resultSlot[1]);
			if (updated) {
				return i + 1; // regular return
			}

			// A lost swap rehashes the stripe index so the retry tends to hit a different stripe.
			slot = mix(slot);
		}

		return -1; // every attempt failed
	}
	

	private long slotAddress(final int index, final int slot) {
		// Each long is 8 bytes: the space offset comes first, then row index*slots plus stripe.
		// Example: space 0, index 2, 4 stripes and stripe 1 give base + (2*4+1)*8 = base + 72.
		return baseAddress + (spaceIndex << 3) +
				((index * slots + slot) << 3);
	}

	private static int mix(int hashCode) {
		// Integer mixing with a sign-keeping right shift, so the result can be negative; only its
		// low bits survive the mask.
		hashCode ^= (hashCode >> 24);
		hashCode *= 0x45D9F3B;
		hashCode ^= (hashCode >> 24);
		hashCode *= 0x45D9F3B;
		hashCode ^= (hashCode >> 24);				

		return hashCode;
	}

}
