/*
 * A double-valued gauge whose every set call replaces the stored value. set hands the value to the
 * inherited recordValue, and combine ignores the current value and writes only the new one. For
 * example, set(ctx, 5.0) then set(ctx, 3.0) leaves 3.0.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AbsoluteGaugeMetric;

import java.util.Set;

public final class AbsoluteGaugeMetric extends DoubleMetric implements TakipiInternalP2AbsoluteGaugeMetric
{
	public AbsoluteGaugeMetric(String ownerName, String descriptor, long clientId, String shortcut, String name, String description, String unit, String group, Set<String> tags)
	{
		super(ownerName, descriptor, clientId, shortcut, name, description, unit, group, tags, 7, Double.NaN, 0, 1);
	}

	@Override
	public final void set(TakipiInternalP1Context context, double value)
	{
		// The context must be a MetricContext; any other implementation fails the cast with a
		// ClassCastException.
		recordValue((MetricContext) context, value);
	}

	@Override
	protected final boolean combine(double currentValue, double newValue, long[] mergeVec)
	{
		mergeVec[1] = Double.doubleToRawLongBits(newValue);

		return true;
	}

	@Override
	public final String toString()
	{
		return "Absolute gauge metric: " + super.toString();
	}
}
