/*
 * Adapts the SDK agent-bridge interface to agent-side objects. Each bridge stores a client name, a
 * version and a handle obtained once from MH.cc, and every factory method passes those three
 * values on to the event, metric or context it creates. The six metric factories forward their
 * five string arguments unchanged and attach an empty set. Contexts go through newContext, which
 * registers a key built from a class and a qualifier and refuses once the per-client cap is
 * reached.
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

public class ClientBridge implements TakipiInternalP1AgentBridge {
   public final String clientName;
   public final String clientVersion;
   /**
    * Computed once in the constructor and shared by every object this bridge creates.
    */
   public final long clientHandle;

   public ClientBridge(String clientName, String clientVersion) {
      // Passes false as the flag given to MH.cc.
      this(clientName, clientVersion, false);
   }

   public ClientBridge(String clientName, String clientVersion, boolean flag) {
      this.clientName = clientName;
      this.clientVersion = clientVersion;
      this.clientHandle = MH.cc(clientName, clientVersion, flag);
   }

   @Override
   public TakipiInternalP1Context createInternalContext(Class className) {
      // Uses an empty qualifier; newContext builds the key from the class and that qualifier.
      return this.newContext(className, "");
   }

   @Override
   public TakipiInternalP1Event createInternalEvent(String name) {
      return new AgentEventImpl(this.clientName, this.clientVersion, this.clientHandle, name);
   }

   @Override
   public TakipiInternalP1MinMetric createInternalMinMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      // Collections.emptySet() is an immutable shared set, so the metric starts with no extra
      // entries and cannot add any to this set.
      return new ClientMinMetric(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   @Override
   public TakipiInternalP1MaxMetric createInternalMaxMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      return new ClientMaxMetric(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   @Override
   public TakipiInternalP1SumMetric createInternalSumMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      return new ClientSumMetric(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   @Override
   public TakipiInternalP1CountMetric createInternalCountMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      return new ClientCountMetric(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   @Override
   public TakipiInternalP1AverageMetric createInternalAverageMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      return new AverageMetricImpl(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   @Override
   public TakipiInternalP1LatestMetric createInternalLatestMetric(
      String first, String second, String third, String fourth, String fifth
   ) {
      return new ClientLatestMetric(this.clientName, this.clientVersion, this.clientHandle, first, second, third, fourth, fifth, Collections.emptySet());
   }

   /**
    * A -1 id is turned into a RuntimeException, so callers get either a new ClientContext or an
    * exception, never null. Whether repeated calls with the same class and qualifier reuse an id
    * is decided by MH.cctx.
    */
   public TakipiInternalP1Context newContext(Class className, String qualifier) {
      String contextKey = InsnHelper.buildClassSpec(className, qualifier);
      // 2048 is passed as the cap and repeated in the error text; change both together.
      int contextId = MH.cctx(this.clientHandle, contextKey, 2048);
      if (contextId == -1) {
         throw new RuntimeException("Maximum number of contexts exceeded for this client (" + 2048 + ")");
      } else {
         return new ClientContext(this.clientName, this.clientVersion, this.clientHandle, contextKey, contextId);
      }
   }
}
