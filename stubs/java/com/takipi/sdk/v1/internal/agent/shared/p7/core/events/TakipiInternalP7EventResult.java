// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p7.core.events;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public interface TakipiInternalP7EventResult extends TakipiInternalP1EventResult {
	boolean hasSnapshotUrl();

	String getSnapshotUrl();
}
