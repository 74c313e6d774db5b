/*
 * A metric context that also implements the SDK context interface; all its state lives in
 * MetricContext, and dispose does nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public final class ContextImpl extends MetricContext implements TakipiInternalP5Context {
	public ContextImpl(String namespace, String apiKey, long handle, String name, int id) {
		super(namespace, apiKey, handle, name, id);
	}

	@Override
	public final void dispose() {
	}
}
