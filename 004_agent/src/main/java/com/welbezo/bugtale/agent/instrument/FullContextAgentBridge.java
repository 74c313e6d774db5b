/*
 * Creates method-scoped contexts. Both createInternalContext variants build a name with
 * InsnHelper.methodContextName from a class name, method name and descriptor. They then reserve an
 * index through MH.cctx under the same cap of 2048 per client, and fail with a RuntimeException
 * when MH.cctx returns -1.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class FullContextAgentBridge extends ClassContextAgentBridge implements TakipiInternalP6AgentBridge
{
	/**
	 * A JVM method descriptor that takes three Strings and returns TakipiInternalP5Context, the
	 * same shape as createInternalContext(String, String, String); getInternalName writes the
	 * type's package with slashes.
	 */
	public static final String CONTEXT_DESCRIPTOR = new StringBuilder().append("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L").append(Type.getInternalName(TakipiInternalP5Context.class)).append(";").toString();

	public FullContextAgentBridge(String ownerName, String metaTypeName)
	{
		super(ownerName, metaTypeName);
	}

	@Override
	public TakipiInternalP5Context createInternalContext(Class<?> cls, String name, String desc)
	{
		// The Class variant converts the binary name to internal form first; the String variant
		// uses className exactly as given.
		String className = JavaUtil.toInternalClassName(cls.getName());

		return createContextFromName(InsnHelper.methodContextName(className, name, desc));
	}

	@Override
	public TakipiInternalP5Context createInternalContext(String className, String name, String desc)
	{
		return createContextFromName(InsnHelper.methodContextName(className, name, desc));
	}

	private TakipiInternalP5Context createContextFromName(String name)
	{
		int index = MH.cctx(clientId, name, 2048);

		if (index == -1)
		{
			throw new RuntimeException(new StringBuilder().append("Maximum number of contexts exceeded for this client (").append(2048).append(")").toString());
		}

		return new ManagedContext(owner, descriptor, clientId, name, index);
	}
}
