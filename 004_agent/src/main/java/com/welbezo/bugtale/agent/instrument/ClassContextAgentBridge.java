/*
 * Creates class-scoped contexts. Every entry point, including the inherited createContextFromClass
 * hook, goes through createScopedContext. That method derives a name with InsnHelper.contextName,
 * asks MH.cctx for an index under a cap of 2048 per client, and wraps the result in a
 * ManagedContext.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p5.bridge.TakipiInternalP5AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public class ClassContextAgentBridge extends AgentBridgeImplP4 implements TakipiInternalP5AgentBridge
{
	public ClassContextAgentBridge(String ownerName, String metaTypeName)
	{
		super(ownerName, metaTypeName);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class<?> cls)
	{
		// The one-argument form passes an empty name into the same shared path.
		return createScopedContext(cls, "");
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class<?> cls, String name)
	{
		return createScopedContext(cls, name);
	}

	private TakipiInternalP5Context createScopedContext(Class<?> cls, String name)
	{
		name = InsnHelper.contextName(cls, name);

		int index = MH.cctx(clientId, name, 2048);

		// MH.cctx returns -1 when no index can be given under the cap; the request then fails with
		// an unchecked exception instead of returning a context.
		if (index == -1)
		{
			throw new RuntimeException(new StringBuilder().append("Maximum number of contexts exceeded for this client (").append(2048).append(")").toString());
		}

		return new ManagedContext(owner, descriptor, clientId, name, index);
	}

	@Override
	protected final TakipiInternalP1Context createContextFromClass(Class<?> cls, String name)
	{
		return createScopedContext(cls, name);
	}
}
