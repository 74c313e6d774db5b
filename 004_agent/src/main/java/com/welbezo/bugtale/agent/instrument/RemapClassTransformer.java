/*
 * Rewrites a class so that methods listed in the context's remap map receive ContextKeyEmitter
 * hooks, by running the class reader through a MethodKeyVisitor that writes into the class writer.
 * The map comes from the context only when that context is a CRMI. Any other context yields an
 * empty map, so every method passes through unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.CRMI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RemapClassTransformer extends AbstractClassTransformer {

    public RemapClassTransformer(final ClassReader reader,
            final ClassWriter writer, final List visitors,
            final Object context, final boolean classRetransformed) {
        super(reader, writer, visitors, context, classRetransformed);
    }

    @Override
    protected final Collection targetKeys() {
        Map remapMap = getRemapMap();

        return remapMap.keySet();
    }

    @Override
    protected final boolean accepts() {
        Map remapMap = getRemapMap();

        MethodKeyVisitor remapper = new MethodKeyVisitor(writer, visitors,
                remapMap, slotsByKey);

        // Flags 0 let the reader deliver frames and debug info, and accepts reports true even when
        // the map is empty.
        reader.accept(remapper, 0);

        return true;
    }

    private Map getRemapMap() {
        if ((context == null) || (!(context instanceof CRMI))) {
            return Collections.emptyMap();
        }

        CRMI remapInfo = (CRMI) context;

        return remapInfo.g();
    }

}
