/*
 * Keeps a static array of metric contexts, each stored at its own index. cC asks the bridge to
 * create a context for a method and stores it, and gC reads it back by that index, so generated
 * code only needs to carry an int. The array is sized once from the maximum context count.
 */
package com.welbezo.bugtale.agent.core;

import com.welbezo.bugtale.agent.instrument.ContextKeys;
import com.welbezo.bugtale.agent.instrument.MetricContext;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.bridge.TakipiInternalP1AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

/**
 * Stores {@code MetricContext} instances by their index so they can be fetched through {@code gC}.
 *
 */
public class CCU {

    public static final String INTERNAL_NAME = Type.getInternalName(CCU.class);

    public static final String GC_METHOD_NAME = "gC";
    /**
     * Descriptor of gC: takes an int and returns a MetricContext, matching its signature below.
     */
    public static final String GC_METHOD_DESC =
            "(I)L" + Type.getInternalName(MetricContext.class) + ";";

    private static MetricContext[] contexts = new MetricContext[ContextKeys.getMaxContexts()];

    public static int cC(TakipiInternalP1AgentBridge bridge, String methodName,
                                      String methodDesc, String methodOwner) {

        // Bridges without context support yield -1, and nothing is stored.
        if (!(bridge instanceof TakipiInternalP6AgentBridge)) {
            return -1;
        }

        TakipiInternalP6AgentBridge ctxBridge = (TakipiInternalP6AgentBridge) bridge;
        MetricContext context = (MetricContext)
                ctxBridge.createInternalContext(methodName, methodDesc, methodOwner);
        int index = context.getIndex();
        // An index at or beyond the array size throws ArrayIndexOutOfBoundsException, and a
        // repeated index replaces the earlier context.
        contexts[index] = context;

        return index;
    }

    public static MetricContext gC(int index) {
        return contexts[index];
    }
}
