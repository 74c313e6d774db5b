/*
 * A named event of one client: fire hands the client's name and version, the event name, message,
 * stack flag and parameters to AH.h, and wraps the returned value's k field as the snapshot id of
 * the result.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.AH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1Event;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.events.TakipiInternalP1EventResult;

public class AgentEventImpl extends AgentRecordBase 
		implements TakipiInternalP1Event {
	
	public AgentEventImpl(	final String clientName,
							final String clientVersion,
							final long clientHandle, 
							final String eventName) {
		super(clientName, clientVersion, clientHandle, eventName);
	}

	@Override
	public TakipiInternalP1EventResult fire(final String message,
			final boolean printStack, final Object[] parameters) {
		final AH.AHR ahr = AH.h(
				clientName, 
				clientVersion, 
				name, 
				message, 
				printStack, 
				parameters);
		// A null k gives a result whose hasSnapshot reports false.
		return new AgentEventResult(ahr.k);
	}
	
	public String toString() {
		return "Event: " + super.toString();
	}

}
