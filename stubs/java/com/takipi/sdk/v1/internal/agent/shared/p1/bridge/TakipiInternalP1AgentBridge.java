// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p1.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1LatestMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MaxMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1MinMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;

public interface TakipiInternalP1AgentBridge {
	TakipiInternalP1Context createInternalContext(Class<?> owner);

	TakipiInternalP1Event createInternalEvent(String name);

	TakipiInternalP1MinMetric createInternalMinMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP1MaxMetric createInternalMaxMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP1SumMetric createInternalSumMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP1CountMetric createInternalCountMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP1AverageMetric createInternalAverageMetric(String name, String description, String unit, String tags, String options);

	TakipiInternalP1LatestMetric createInternalLatestMetric(String name, String description, String unit, String tags, String options);
}
