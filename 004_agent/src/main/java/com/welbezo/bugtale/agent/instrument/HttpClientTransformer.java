/*
 * Transformer that always rewrites classes and takes its targets from one provider map built from
 * an HttpUrlConnectionTransformer and an HttpClientInstrumenter.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class HttpClientTransformer extends AbstractTransformer {

    /**
     * Built once during class initialization; every instance returns this same map from
     * createProviderMap rather than rebuilding it.
     */
    private static final Map DEFAULT_TARGETS = buildProviderMap(
        new HttpUrlConnectionTransformer(),
        new HttpClientInstrumenter()
    );

    public HttpClientTransformer(ClassReader reader, ClassWriter writer, List visitors,
                                 Object context, boolean debug)
    {
        super(reader, writer, visitors, context, debug);
    }

    @Override
    protected final boolean rewritesClass() {
        return true;
    }

    @Override
    protected final Map createProviderMap() {
        return DEFAULT_TARGETS;
    }
}
