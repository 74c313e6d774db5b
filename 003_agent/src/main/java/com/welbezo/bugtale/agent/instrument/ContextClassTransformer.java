/*
 * Provider transformer whose single static provider map holds only a ServletContextPathTransformer
 * and which reports that validation is needed. Every instance, whichever constructor built it,
 * returns that same map.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

final public class ContextClassTransformer extends ProviderTransformer
{
    private final static Map transformers = mergeProviders(new ServletContextPathTransformer());

    public ContextClassTransformer(ClassReader cr, ClassWriter cw, List hooks, Object al, boolean debug)
    {
        super(cr, cw, hooks, al, debug);
    }

    /**
     * Overload that also hands readFlags and writeFlags to the base constructor.
     */
    public ContextClassTransformer(ClassReader cr, ClassWriter cw, List hooks, Object al, boolean debug, int readFlags, int writeFlags)
    {
        super(cr, cw, null, null, debug, readFlags, writeFlags);
    }

    @Override
    protected final Map getProviders()
    {
        return transformers;
    }

    @Override
    protected final boolean needsValidation()
    {
        return true;
    }
}
