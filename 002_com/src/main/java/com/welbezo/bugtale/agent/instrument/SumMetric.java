package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Set;

public final class SumMetric extends DoubleMetricBase implements TakipiInternalP1SumMetric {
   public SumMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions) {
      super(namespace, id, handle, name, category, displayName, unit, description, dimensions, 5, 0.0D);
   }

   @Override
   public final void add(TakipiInternalP1Context context, double value) {
      this.recordDouble((MetricContext)context, value);
   }

   @Override
   protected final boolean combineDouble(double current, double value, long[] result) {
      this.storeDouble(current + value, result);
      return true;
   }

   @Override
   public final String toString() {
      return (new StringBuilder()).append("Sum metric: ").append(super.toString()).toString();
   }
}
