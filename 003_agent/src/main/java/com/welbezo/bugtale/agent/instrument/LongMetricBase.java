/*
 * Long-valued counterpart of DoubleMetricBase. record checks that the context and the metric share
 * a client handle, then tryUpdate carries the value in param. applyUpdate reads the slot's long as
 * the swap's expected value before the subclass's combine computes the replacement.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Set;

import sun.misc.Unsafe;

public abstract class LongMetricBase extends MetricBase {
	// Always uses type 3 with a zero reset value; the last two arguments are ignored.
	protected LongMetricBase(
			final String clientName,
			final String clientVersion, 
			final long clientHandle, 
			final String name,
			final String description, 
			final String subsystem, 
			final String dimension,
			final String aggregation, 
			final Set<String> tags,
			final int type, 
			final long resetValue) {
		super(	clientName, 
				clientVersion, 
				clientHandle, 
				name, 
				description, 
				subsystem, 
				dimension, 
				aggregation, 
				tags,
				3, 
				0L);
	}

	protected final int record(ClientContext context, long value) {
		if (clientHandle != context.clientHandle) {
			throw new IllegalArgumentException(
				"Context and metric do not originate from the same client");
		}
		
		// The value rides in param and the double argument is 0.0; the result is tryUpdate's
		// attempt count, or -1 after all swaps failed.
		return tryUpdate(context.index, value, 0.0);
	}
	
	@Override
	protected final boolean applyUpdate(	final Unsafe unsafe,
											final long slotAddr,
											final long param,
											final double value,
											final long[] resultSlot) {
		final long current = unsafe.getLong(slotAddr);
		
		resultSlot[0] = current;
		return combine(current, param, resultSlot);
	}

	protected abstract boolean combine(	final long current, 
											final long value, 
											final long[] resultSlot);

}
