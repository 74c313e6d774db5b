package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AbsoluteGaugeMetric;

import java.util.Set;

public final class AbsoluteGaugeMetric extends DoubleMetricBase implements TakipiInternalP2AbsoluteGaugeMetric {
   public AbsoluteGaugeMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions) {
      super(namespace, id, handle, name, category, displayName, unit, description, dimensions, 7, Double.NaN, 0, 1);
   }

   @Override
   public final void set(TakipiInternalP1Context context, double value) {
      this.recordDouble((MetricContext)context, value);
   }

   @Override
   protected final boolean combineDouble(double current, double value, long[] result) {
      this.storeDouble(value, result);
      return true;
   }

   @Override
   public final String toString() {
      return (new StringBuilder()).append("Absolute gauge metric: ").append(super.toString()).toString();
   }
}
