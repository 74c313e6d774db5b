/*
 * Provider transformer whose static provider map is built once, when the class initializes, by
 * mergeProviders from an HttpUrlConnectionTransformer and an HttpClientInstrumenter. Every
 * instance shares that map, and the transformer reports that validation is needed.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * Transformer for apache client
 */
public final class ApacheClientTransformer extends ProviderTransformer
{
    private final static Map transformers = mergeProviders(new HttpUrlConnectionTransformer(), new HttpClientInstrumenter());

    public ApacheClientTransformer(ClassReader cr, ClassWriter cw, List hooks, Object al, boolean debug)
    {
        super(cr, cw, hooks, al, debug);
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
