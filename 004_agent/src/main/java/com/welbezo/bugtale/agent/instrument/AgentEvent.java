/*
 * A named event that, when fired, dispatches through AH.h with the bridge's owner and descriptor,
 * its own name, and the caller's tag, single-use flag and inputs, then wraps the dispatch result.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.AH;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class AgentEvent extends TelemetryEvent implements TakipiInternalP7Event
{
	public AgentEvent(String ownerName, String metaTypeName, long clientId, String name)
	{
		super(ownerName, metaTypeName, clientId, name);
	}

	@Override
	public final TakipiInternalP7EventResult fire(String tag, boolean singleUse, Object[] inputs)
	{
		AH.AHR dispatchResult = AH.h(owner, descriptor, name, tag, singleUse, inputs);

		// Field k becomes the event id and u the snapshot URL, following EventResult's constructor
		// order.
		return new EventResult(dispatchResult.k, dispatchResult.u);
	}

	@Override
	public final String toString()
	{
		return "Event: " + super.toString();
	}
}
