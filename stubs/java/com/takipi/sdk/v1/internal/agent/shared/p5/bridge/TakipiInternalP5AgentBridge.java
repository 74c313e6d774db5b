// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p5.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public interface TakipiInternalP5AgentBridge extends TakipiInternalP4AgentBridge {
	@Override
	TakipiInternalP5Context createInternalContext(Class<?> owner);

	@Override
	TakipiInternalP5Context createInternalContext(Class<?> owner, String name);
}
