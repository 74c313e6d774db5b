package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p2.bridge.TakipiInternalP2AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AbsoluteGaugeMetric;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AdjustableGaugeMetric;

import java.util.Collections;

public class MetricBridge2 extends MetricBridge implements TakipiInternalP2AgentBridge {
   public MetricBridge2(String namespace, String id) {
      super(namespace, id);
   }

   public MetricBridge2(String namespace, String id, boolean enabled) {
      super(namespace, id, enabled);
   }

   @Override
   public TakipiInternalP2AbsoluteGaugeMetric createInternalAbsoluteGaugeMetric(String name, String category, String displayName, String unit, String description) {
      return new AbsoluteGaugeMetric(this.namespace, this.id, this.handle, name, category, displayName, unit, description, Collections.emptySet());
   }

   @Override
   public TakipiInternalP2AdjustableGaugeMetric createInternalAdjustableGaugeMetric(String name, String category, String displayName, String unit, String description) {
      return new AdjustableGaugeMetric(this.namespace, this.id, this.handle, name, category, displayName, unit, description, Collections.emptySet());
   }
}
