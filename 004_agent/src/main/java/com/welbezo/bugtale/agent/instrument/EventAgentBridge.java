/*
 * Adds event creation to the full context bridge: each createInternalEvent call builds a new
 * AgentEvent bound to this bridge's owner, descriptor and client id, with no caching by name.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

public final class EventAgentBridge extends FullContextAgentBridge implements TakipiInternalP7AgentBridge
{
	public EventAgentBridge(String ownerName, String metaTypeName)
	{
		super(ownerName, metaTypeName);
	}

	@Override
	public final TakipiInternalP7Event createInternalEvent(String name)
	{
		return new AgentEvent(owner, descriptor, clientId, name);
	}
}
