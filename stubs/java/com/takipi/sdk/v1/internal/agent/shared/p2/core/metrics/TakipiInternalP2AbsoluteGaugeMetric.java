// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p2.core.metrics;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;

public interface TakipiInternalP2AbsoluteGaugeMetric {
	void set(TakipiInternalP1Context context, double value);
}
