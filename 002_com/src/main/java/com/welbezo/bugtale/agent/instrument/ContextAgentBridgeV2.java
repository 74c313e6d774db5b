/*
 * Adds contexts keyed by a class or class name plus a method name and descriptor. Both new
 * overloads build a key with ContextKeys and pass it to createContextFromKey. That method repeats
 * the parent's id request and -1 check, because createClassContext is private.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class ContextAgentBridgeV2 extends ContextAgentBridge implements TakipiInternalP6AgentBridge {
	/**
	 * JVM descriptor of a method that takes three Strings and returns the SDK context interface;
	 * ASM's Type.getInternalName fills in the return type.
	 */
	public static final String CONTEXT_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L"
			+ Type.getInternalName(TakipiInternalP5Context.class) + ";";

	public ContextAgentBridgeV2(String namespace, String apiKey) {
		super(namespace, apiKey);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class includes, String methodName, String methodDesc) {
		String contextKey = ContextKeys.buildClassContextKey(includes, methodName, methodDesc);

		return createContextFromKey(contextKey);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(String className, String methodName, String methodDesc) {
		// className is joined exactly as given, with no conversion. It must already be in the form
		// buildClassContextKey produces if both overloads are to yield the same key.
		String contextKey = ContextKeys.joinContextKey(className, methodName, methodDesc);

		return createContextFromKey(contextKey);
	}

	private TakipiInternalP5Context createContextFromKey(String key) {
		int maxContexts = ContextKeys.getMaxContexts();
		int id = MH.cctx(this.handle, key, maxContexts);

		if (id == -1) {
			throw new RuntimeException("Maximum number of contexts exceeded for this client (" + maxContexts + ")");
		}

		return new ContextImpl(this.namespace, this.id, this.handle, key, id);
	}
}
