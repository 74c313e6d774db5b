/*
 * Creates metrics, events and contexts that share this bridge's namespace, id and handle. The
 * handle is obtained once from MH.cc when the bridge is built, and the metric bases compare it
 * with the handle of each context they are given, so contexts and metrics must come from the same
 * bridge. Each context gets a slot index from MH.cctx, which the metrics pass to tryUpdate.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

import java.util.Collections;

public class MetricBridge implements TakipiInternalP1AgentBridge {
  public final String namespace;
  public final String id;
  public final long handle;
  
  public MetricBridge(String namespace, String id) {
    this(namespace, id, false);
  }
  
  public MetricBridge(String namespace, String id, boolean flag) {
    this.namespace = namespace;
    this.id = id;

    this.handle = MH.cc(namespace, id, flag);
  }
  
  @Override
  public TakipiInternalP1Context createInternalContext(Class owner) {
    // The context key is built from the class and an empty qualifier.
    return createContext(owner, "");
  }
  
  @Override
  public TakipiInternalP1Event createInternalEvent(String name) {
    // The name is stored with the bridge's identity, and MetricEvent.fire later passes namespace,
    // id and this name on.
    return new MetricEvent(this.namespace, this.id, this.handle, name);
  }
  
  @Override
  public TakipiInternalP1MinMetric createInternalMinMetric(String label, String note, String unit, String tags, String reason)
  {
    // Each metric factory passes this bridge's namespace, id and handle together with an empty,
    // immutable filter set from Collections.emptySet.
    return new MinMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  @Override
  public TakipiInternalP1MaxMetric createInternalMaxMetric(String label, String note, String unit, String tags, String reason)
  {
    return new MaxMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  @Override
  public TakipiInternalP1SumMetric createInternalSumMetric(String label, String note, String unit, String tags, String reason)
  {
    return new SumMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  @Override
  public TakipiInternalP1CountMetric createInternalCountMetric(String label, String note, String unit, String tags, String reason)
  {
    return new CountMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  @Override
  public TakipiInternalP1AverageMetric createInternalAverageMetric(String label, String note, String unit, String tags, String reason)
  {
    return new AverageMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  @Override
  public TakipiInternalP1LatestMetric createInternalLatestMetric(String label, String note, String unit, String tags, String reason)
  {
    return new LatestMetric(this.namespace, this.id, this.handle, label, note, unit, tags, reason, Collections.emptySet());
  }
  
  /**
   * Asks MH.cctx for a slot index for the key, with the cap from ContextKeys.getMaxContexts. A
   * result of -1 is turned into a RuntimeException whose message reports the cap, for example
   * "(100)" when the cap is 100.
   */
  public TakipiInternalP1Context createContext(Class owner, String qualifier) {
    String contextKey = ContextKeys.buildContextKey(owner, qualifier);
    int maxContexts = ContextKeys.getMaxContexts();
    int contextIndex = MH.cctx(this.handle, contextKey, maxContexts);
    if (contextIndex == -1) {
      throw new RuntimeException("Maximum number of contexts exceeded for this client (" + maxContexts + ")");
    }
    
    // The context key becomes the context's name, and the index is what recordDouble and
    // recordLong pass to tryUpdate.
    return new MetricContext(this.namespace, this.id, this.handle, contextKey, contextIndex);
  }

}
