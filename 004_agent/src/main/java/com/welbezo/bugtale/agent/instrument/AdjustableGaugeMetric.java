/*
 * A double-valued gauge that accumulates deltas. adjust passes each delta to the inherited
 * recordValue, and combine stores the running sum, so starting from 10.0, adjust(ctx, -4.0) leaves
 * 6.0.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AdjustableGaugeMetric;

import java.util.Set;

public final class AdjustableGaugeMetric extends DoubleMetric implements TakipiInternalP2AdjustableGaugeMetric
{
	public AdjustableGaugeMetric(String ownerName, String descriptor, long clientId, String shortcut, String name, String description, String unit, String group, Set<String> tags)
	{
		super(ownerName, descriptor, clientId, shortcut, name, description, unit, group, tags, 8, 0.0D);
	}

	@Override
	public final void adjust(TakipiInternalP1Context context, double delta)
	{
		recordValue((MetricContext) context, delta);
	}

	@Override
	protected final boolean combine(double currentValue, double newValue, long[] mergeVec)
	{
		// The sum goes into slot 1 of mergeVec as raw double bits, so NaN and signed-zero bit
		// patterns pass through unchanged.
		mergeVec[1] = Double.doubleToRawLongBits(currentValue + newValue);

		return true;
	}

	@Override
	public final String toString()
	{
		return "Adjustable gauge metric: " + super.toString();
	}
}
