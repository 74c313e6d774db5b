/*
 * Transformer whose provider map is built once, at class load, from a single
 * ServletContextPathTransformer through indexProviders and is shared by every instance; unlike
 * SecondaryTransformer, it answers true to needsTryCatchSort.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class PrimaryTransformer extends AbstractMetricTransformer {
    private static final Map targets  = indexProviders(new ServletContextPathTransformer());

    public PrimaryTransformer(ClassReader reader,
                              ClassWriter writer,
                              List classFilters,
                              Object attachment,
                              boolean flag) {
        super(reader, writer, classFilters, attachment, flag);
    }

    @Override
    protected final Map providers() {
        return targets;
    }

    @Override
    protected final boolean needsTryCatchSort() {
        return true;
    }
}
