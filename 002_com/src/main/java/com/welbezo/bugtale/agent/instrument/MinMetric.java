package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;

import java.util.Set;

public final class MinMetric extends DoubleMetricBase implements TakipiInternalP1MinMetric {
   public MinMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions) {
      super(namespace, id, handle, name, category, displayName, unit, description, dimensions, 1, Double.POSITIVE_INFINITY);
   }

   @Override
   public final void update(TakipiInternalP1Context context, double value) {
      this.recordDouble((MetricContext)context, value);
   }

   @Override
   protected final boolean combineDouble(double current, double value, long[] result) {
      if (current <= value) {
         return false;
      } else {
         this.storeDouble(value, result);
         return true;
      }
   }

   @Override
   public final String toString() {
      return (new StringBuilder()).append("Min metric: ").append(super.toString()).toString();
   }
}
