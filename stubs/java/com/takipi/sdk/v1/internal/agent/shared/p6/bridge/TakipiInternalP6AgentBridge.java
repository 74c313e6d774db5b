// Stand-in for the SDK interface the application calls and this agent implements (the SDK itself is
// not available here): only the members that the agent code implements or calls.
package com.takipi.sdk.v1.internal.agent.shared.p6.bridge;

import com.takipi.sdk.v1.internal.agent.shared.p5.bridge.TakipiInternalP5AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public interface TakipiInternalP6AgentBridge extends TakipiInternalP5AgentBridge {
	TakipiInternalP5Context createInternalContext(Class<?> owner, String methodName, String methodDesc);

	TakipiInternalP5Context createInternalContext(String className, String methodName, String methodDesc);
}
