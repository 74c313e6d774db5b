/*
 * Registers metric contexts created through an agent bridge in a fixed table of 2048 slots and
 * hands them back by index. The name and descriptor constants describe gC in bytecode form.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.instrument.MetricContext;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

public class CCU
{
	public static final String INTERNAL_NAME = Type.getInternalName(CCU.class);
	public static final String GC_METHOD_NAME = "gC";
	public static final String GC_METHOD_DESC = "(I)L" + Type.getInternalName(MetricContext.class) + ";";

	private static MetricContext[] contexts = new MetricContext[2048];

	public static int cC(TakipiInternalP1AgentBridge bridge, String host, String packageName, String className)
	{
		// Bridges other than the P6 kind return -1 and register nothing.
		if (!(bridge instanceof TakipiInternalP6AgentBridge))
		{
			return -1;
		}

		TakipiInternalP6AgentBridge p6Bridge = (TakipiInternalP6AgentBridge)bridge;

		MetricContext context = (MetricContext)p6Bridge.createInternalContext(host, packageName, className);

		int result = context.getIndex();
		// The context's own index picks the slot: an index outside 0 to 2047 throws, and a
		// repeated index replaces the earlier context.
		contexts[result] = context;

		return result;
	}

	public static MetricContext gC(int id)
	{
		// Unregistered slots return null.
		return contexts[id];
	}
}
