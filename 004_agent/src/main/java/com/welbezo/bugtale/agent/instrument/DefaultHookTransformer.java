/*
 * Gives the transformer base class one provider map of five hooks and reports that this
 * transformer rewrites classes. The map is built once in the static initializer, so every instance
 * returns the same map object from createProviderMap.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class DefaultHookTransformer extends AbstractTransformer {

    private static final Map HOOKS;

    static {
        HOOKS = buildProviderMap(
                new ServletHook(),
                new ClientHook(),
                new ConnectionHook(),
                new RequestHook(),
                new StreamHook());
    }

    public DefaultHookTransformer(ClassReader cr, ClassWriter cw, List logs, Object desc, boolean debug) {
        super(cr, cw, logs, desc, debug);
    }

    @Override
    protected final Map createProviderMap() {
        return HOOKS;
    }

    @Override
    protected final boolean rewritesClass() {
        return true;
    }

}
