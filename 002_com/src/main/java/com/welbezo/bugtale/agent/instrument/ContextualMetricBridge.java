package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p3.bridge.TakipiInternalP3AgentBridge;

public class ContextualMetricBridge extends MetricBridge2 implements TakipiInternalP3AgentBridge {
   public ContextualMetricBridge(String namespace, String id) {
      super(namespace, id);
   }

   public ContextualMetricBridge(String namespace, String id, boolean enabled) {
      super(namespace, id, enabled);
   }

   @Override
   public TakipiInternalP1Context createInternalContext(Class owner, String name) {
      return this.createContext(owner, name);
   }
}
