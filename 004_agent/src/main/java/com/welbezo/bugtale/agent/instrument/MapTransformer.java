package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.GroupedEntries;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MapTransformer extends AbstractClassTransformer {
    public MapTransformer(final ClassReader classReader, final ClassWriter classWriter,
                          final List entries, final Object config, final boolean debugMode) {
        super(classReader, classWriter, entries, config, debugMode);
    }

    @Override
    protected final Collection targetKeys() {
        return loadConfigMap().keySet();
    }

    @Override
    protected final boolean accepts() {
        final Map configMap = loadConfigMap();
        final MethodPatchVisitor visitor = new MethodPatchVisitor(writer, visitors,
                configMap, slotsByKey, debug);
        reader.accept(visitor, 0);

        return true;
    }

    private Map loadConfigMap() {
        return ((context == null || !(context instanceof GroupedEntries))) ?
                Collections.emptyMap() : ((GroupedEntries)context).getGroups();
    }
}
