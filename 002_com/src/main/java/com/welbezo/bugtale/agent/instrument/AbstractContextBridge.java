package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

import java.util.Set;

/**
 * P4 bridge: metrics created from a name and {category, unit, display name, description, dimensions}.
 */
public class AbstractContextBridge extends ContextualMetricBridge implements TakipiInternalP4AgentBridge {
   public AbstractContextBridge(String namespace, String id) {
      super(namespace, id);
   }

   public AbstractContextBridge(String namespace, String id, boolean enabled) {
      super(namespace, id, enabled);
   }

   protected TakipiInternalP1Context createP1Context(Class owner, String name) {
      return createContext(owner, name);
   }

   @Override
   public TakipiInternalP1Context createInternalContext(Class owner, String name) {
      return createP1Context(owner, name);
   }

   @Override
   public TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args) {
      return new CountMetric(namespace, id, handle, name, (String) args[0], (String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
   }

   @Override
   public TakipiInternalP1SumMetric createInternalSumMetric(String name, Object[] args) {
      return new SumMetric(namespace, id, handle, name, (String) args[0], (String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
   }

   @Override
   public TakipiInternalP1AverageMetric createInternalAverageMetric(String name, Object[] args) {
      return new AverageMetric(namespace, id, handle, name, (String) args[0], (String) args[1], (String) args[2], (String) args[3], (Set) args[4]);
   }
}
