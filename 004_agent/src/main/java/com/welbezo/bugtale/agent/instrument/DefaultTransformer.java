/*
 * Transformer that always rewrites classes and takes its targets from a provider map built once
 * from DefaultTransformerRules.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class DefaultTransformer extends AbstractTransformer {

    /**
     * Static, so all instances share one map, and createProviderMap hands back the same object
     * each time.
     */
    private static final Map DEFAULT_TARGETS = buildProviderMap(
            new DefaultTransformerRules()
    );

    public DefaultTransformer(ClassReader reader, ClassWriter writer, List visitors, Object context, boolean debug)
    {
        super(reader, writer, visitors, context, debug);
    }

    public DefaultTransformer(ClassReader reader, ClassWriter writer, List visitors, Object context, boolean debug, int classReaderFlags, int classWriterFlags)
    {
        // This form also forwards the class reader and class writer flags to the superclass.
        super(reader, writer, null, null, debug, classReaderFlags, classWriterFlags);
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
