/*
 * Applies the bundle and module class loader transforms through AbstractTransformer, with
 * rewritesClass reporting false. The provider map is built once in a static field, and that same
 * map is returned for every instance.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class ClassLoaderTransformer extends AbstractTransformer {

    private static final Map defaultTargets = buildProviderMap(
            new BundleLoaderTransform(), new ModuleLoaderTransform());

    public ClassLoaderTransformer(final ClassReader reader,
            final ClassWriter writer, final List visitors,
            final Object context, final boolean classRetransformed) {
        super(reader, writer, visitors, context, classRetransformed);
    }

    @Override
    protected final Map createProviderMap() {
        return defaultTargets;
    }

    @Override
    protected final boolean rewritesClass() {
        return false;
    }
}
