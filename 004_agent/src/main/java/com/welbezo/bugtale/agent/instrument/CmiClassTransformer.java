/*
 * Rewrites a class through a ContextClassVisitor when the context is a CMI that carries a non-null
 * method map. targetKeys and accepts each read the map again through getCmiMap. When there is no
 * map, targetKeys returns null and accepts returns false without running the reader, so the class
 * writer receives nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.core.registry.CMI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CmiClassTransformer extends AbstractClassTransformer {

    public CmiClassTransformer(final ClassReader reader,
            final ClassWriter writer, final List visitors,
            final Object context, final boolean classRetransformed) {
        super(reader, writer, visitors, context, classRetransformed);
    }

    @Override
    protected final Collection targetKeys() {
        Map map = getCmiMap();

        if (map == null)
            return null;

        return map.keySet();
    }

    @Override
    protected final boolean accepts() {
        Map cmiMap = getCmiMap();

        if (cmiMap == null) {
            return false;
        }

        ContextClassVisitor contextClassVisitor = new ContextClassVisitor(
                writer, visitors, cmiMap, slotsByKey, debug);

        reader.accept(contextClassVisitor, 0);

        return true;
    }

    private Map getCmiMap() {
        if (!(this.context instanceof CMI))
            return null;

        CMI contextInfo = (CMI) this.context;

        // gmtcm may itself return null, which both callers treat the same as a context that is not
        // a CMI.
        Map cmiMap = contextInfo.gmtcm();

        return cmiMap;
    }
}
