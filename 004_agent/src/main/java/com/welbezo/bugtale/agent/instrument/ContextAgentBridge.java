/*
 * A metric bridge that adds context creation from a class and a name, delegating each request to
 * the inherited createContextFromClass; the three-argument constructor also forwards a
 * disconnected flag to MetricBridge.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p3.bridge.TakipiInternalP3AgentBridge;

public class ContextAgentBridge extends MetricBridge implements TakipiInternalP3AgentBridge
{
	public ContextAgentBridge(String ownerName, String metaTypeName)
	{
		super(ownerName, metaTypeName);
	}

	public ContextAgentBridge(String ownerName, String metaTypeName, boolean disconnected)
	{
		super(ownerName, metaTypeName, disconnected);
	}

	@Override
	public TakipiInternalP1Context createInternalContext(Class<?> cls, String name)
	{
		return createContextFromClass(cls, name);
	}
}
