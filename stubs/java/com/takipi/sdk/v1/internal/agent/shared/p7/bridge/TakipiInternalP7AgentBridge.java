// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p7.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

public interface TakipiInternalP7AgentBridge extends TakipiInternalP6AgentBridge {
	@Override
	TakipiInternalP7Event createInternalEvent(String name);
}
