// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p2.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AbsoluteGaugeMetric;
import com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics.TakipiInternalP2AdjustableGaugeMetric;

public interface TakipiInternalP2AgentBridge extends TakipiInternalP1AgentBridge {
	TakipiInternalP2AbsoluteGaugeMetric createInternalAbsoluteGaugeMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP2AdjustableGaugeMetric createInternalAdjustableGaugeMetric(String name, String description, String unit, String tags, String options);
}
