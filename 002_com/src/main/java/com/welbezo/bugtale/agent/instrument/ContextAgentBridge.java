/*
 * Turns SDK requests for a context keyed by a class and an optional tag into ContextImpl objects.
 * Every overload goes through createClassContext. That method builds the key with ContextKeys and
 * asks MH.cctx for a numeric id under the current ContextKeys limit. It then wraps the namespace,
 * id, handle and key inherited from AbstractContextBridge.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p5.bridge.TakipiInternalP5AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;

public class ContextAgentBridge extends AbstractContextBridge implements TakipiInternalP5AgentBridge {
	public ContextAgentBridge(String namespace, String apiKey) {
		super(namespace, apiKey);
	}

	@Override
	protected final TakipiInternalP1Context createP1Context(Class includes, String tag) {
		return createClassContext(includes, tag);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class includes) {
		return createClassContext(includes, "");
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class includes, String tag) {
		return createClassContext(includes, tag);
	}

	private TakipiInternalP5Context createClassContext(Class includes, String tag) {
		String key = ContextKeys.buildContextKey(includes, tag);
		int maxContexts = ContextKeys.getMaxContexts();
		int id = MH.cctx(this.handle, key, maxContexts);

		// A result of -1 ends the call with an exception that names the limit, so this method
		// never returns a context without an id.
		if (id == -1) {
			throw new RuntimeException("Maximum number of contexts exceeded for this client (" + maxContexts + ")");
		}

		return new ContextImpl(this.namespace, this.id, this.handle, key, id);
	}
}
