/*
 * Adds event creation to the bridge chain. Each createInternalEvent call builds a fresh EventImpl
 * from the inherited namespace, id and handle, with no id request or limit check.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;

public final class EventAgentBridge extends ContextAgentBridgeV2 implements TakipiInternalP7AgentBridge {
	public EventAgentBridge(String id, String apiKey) {
		super(id, apiKey);
	}

	@Override
	public final TakipiInternalP7Event createInternalEvent(String name) {
		return new EventImpl(this.namespace, this.id, this.handle, name);
	}
}
