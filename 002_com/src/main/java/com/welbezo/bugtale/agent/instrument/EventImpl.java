/*
 * An event that, when fired, passes its namespace, id and name, along with the call's message,
 * error flag and parameters, to AH.resolve.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.core.bridge.AH;
import com.welbezo.bugtale.agent.core.bridge.AH$AHR;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public final class EventImpl extends MetricEvent implements TakipiInternalP7Event {
	public EventImpl(String namespace, String apiKey, long handle, String name) {
		super(namespace, apiKey, handle, name);
	}

	@Override
	public final TakipiInternalP7EventResult fire(String message, boolean isError, Object[] params) {
		AH$AHR result = AH.resolve(getNamespace(), getId2(), getName(), message, isError, params);

		// The head of the resolved result becomes the label, and its tail becomes the snapshot URL
		// of the returned result.
		return new EventResultImpl(result.head, result.tail);
	}

	@Override
	public final String toString() {
		return "Event: " + super.toString();
	}
}
