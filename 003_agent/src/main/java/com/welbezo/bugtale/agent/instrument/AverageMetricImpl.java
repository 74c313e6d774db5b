/*
 * Keeps a running average in a double metric slot by packing a float average and a count into one
 * long. update forwards to DoubleMetricBase.record, which reads the slot and calls combine to
 * compute the replacement that MetricBase installs by compare-and-swap.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;

import java.util.Set;

import sun.misc.Unsafe;

public final class AverageMetricImpl extends DoubleMetricBase implements TakipiInternalP1AverageMetric {
	private final long	version	= 1L;

	public AverageMetricImpl(
			final String	clientName, 
			final String	clientVersion,
			final long		clientHandle, 
			final String	name,
			final String	description,
			final String	subsystem,
			final String	dimension,
			final String	aggregation,
			final Set<String> tags) {
		super(	clientName,
				clientVersion,
				clientHandle,
				name,
				description,
				subsystem,
				dimension,
				aggregation,
				tags,
				6,
				0.0,
				1);
		
		Unsafe unsafe = UnsafeUtil.get();
		long initial = Double.doubleToRawLongBits(0.0);
		// Writes version into the long at baseAddress only if it still holds the raw bits of 0.0;
		// otherwise nothing is written, and the swap's result is not checked.
		unsafe.compareAndSwapLong(null, baseAddress, initial, version);
	}
	
	@Override
	public final void update(final TakipiInternalP1Context context, 
						final double value) {
		// A context not created as a ClientContext fails here with a ClassCastException.
		final ClientContext ctx = (ClientContext)context;
		record(ctx, value);
	}

	// The slot packs the running average as float bits in the high word and the count in the low word.
	@Override
	public final boolean combine(final double current, final double value, final long[] resultSlot) {
		final int cnt = (int)(resultSlot[0]);
		final float avg1 = Float.intBitsToFloat((int)(resultSlot[0] >> 32));
		// Example: a slot holding average 2.0f and count 3, updated with value 6, gives (2*3+6)/4
		// = 3.0, stored as the bits of 3.0f above count 4.
		final double avg2 = ((double) avg1 * cnt + value) / (cnt + 1);
		resultSlot[1] = ((long)Float.floatToRawIntBits((float)avg2) << 32) | (cnt + 1);
		
		// Returning true lets every call go on to the compare-and-swap.
		return true;
	}

	public final String toString() {
		return "Average metric: " + super.toString();
	}
}
