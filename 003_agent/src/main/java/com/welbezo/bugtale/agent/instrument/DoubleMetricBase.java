/*
 * Adapts the long-based striped storage of MetricBase to double values, reading each slot's long
 * as a double. Subclasses only supply combine, which computes the replacement bits. record checks
 * that the context and the metric belong to the same client, then tryUpdate picks a stripe and
 * retries. applyUpdate fills in the expected value for each compare-and-swap.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Set;

import sun.misc.Unsafe;

public abstract class DoubleMetricBase extends MetricBase {
	public DoubleMetricBase(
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
			final double resetValue) {
		// Stores the reset value as raw double bits, so clear writes them back unchanged;
		// MetricBase then defaults to space index 0 and 4 stripes.
		super(	clientName, 
				clientVersion, 
				clientHandle, 
				name, 
				description, 
				subsystem, 
				dimension, 
				aggregation, 
				tags,
				type, 
				Double.doubleToRawLongBits(resetValue));
	}

	// Uses a fixed type, reset value and space index; the last three arguments are ignored.
	protected DoubleMetricBase(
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
			final double resetValue,
			final int spaceIndex) {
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
				Double.doubleToRawLongBits(0.0),
				1);
	}

	// Resets to NaN in a single slot; the reset value and the last two arguments are ignored.
	public DoubleMetricBase(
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
			final double resetValue,
			final int spaceIndex,
			final int maxStripes) {
		super(	clientName, 
				clientVersion, 
				clientHandle, 
				name, 
				description, 
				subsystem, 
				dimension, 
				aggregation, 
				tags,
				type, 
				Double.doubleToRawLongBits(Double.NaN),
				0,
				1);
	}

	public final int record(ClientContext context, double value) {
		// Handles are compared, not names, so two clients with the same name and version still
		// count as different.
		if (clientHandle != context.clientHandle) {
			throw new IllegalArgumentException(
				"Context and metric do not originate from the same client");
		}

		// The double travels in value and param is 0; the result is tryUpdate's attempt count, or
		// -1 when every swap lost.
		return tryUpdate(context.index, 0, value);
	}

	@Override
	protected final boolean applyUpdate(	final Unsafe unsafe,
									final long slotAddr,
									final long param,
									final double value,
									final long[] resultSlot) {
		double current = unsafe.getDouble(slotAddr);
		// The bits read here are the swap's expected value, so if another thread changes the slot
		// in between, the swap fails and tryUpdate moves on.
		resultSlot[0] = Double.doubleToRawLongBits(current);
		return combine(current, value, resultSlot);
	}
	
	/**
	 * Must put the new bits in resultSlot[1]; returning false stops tryUpdate without writing.
	 */
	public abstract boolean combine(final double current, 
									final double value, 
									final long[] resultSlot);

}
