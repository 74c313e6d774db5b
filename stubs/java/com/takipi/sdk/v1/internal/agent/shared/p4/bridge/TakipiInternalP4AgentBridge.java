// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p4.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p3.bridge.TakipiInternalP3AgentBridge;

// The metrics here take the name and then {description, unit, tags, options, Set<String> dimensions}.
public interface TakipiInternalP4AgentBridge extends TakipiInternalP3AgentBridge {
	TakipiInternalP1CountMetric createInternalCountMetric(String name, Object[] args);

	TakipiInternalP1SumMetric createInternalSumMetric(String name, Object[] args);

	TakipiInternalP1AverageMetric createInternalAverageMetric(String name, Object[] args);
}
