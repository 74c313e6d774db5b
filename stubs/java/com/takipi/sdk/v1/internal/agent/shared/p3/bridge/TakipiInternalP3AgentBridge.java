// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p3.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p2.bridge.TakipiInternalP2AgentBridge;

public interface TakipiInternalP3AgentBridge extends TakipiInternalP2AgentBridge {
	TakipiInternalP1Context createInternalContext(Class<?> owner, String name);
}
