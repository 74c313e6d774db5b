/*
 * Instruments methods chosen by a GroupedEntries context, whose groups map method identifiers
 * (name plus descriptor) to collections. The group keys become the method filter, so
 * ClassTransformer.transform first collects max locals for those methods. transformClass then
 * replays the class through MethodFilterVisitor into the writer.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.GroupedEntries;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConfigClassTransformer extends ClassTransformer {

    public ConfigClassTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context, boolean debugMode) {
        super(reader, writer, extensions, context, debugMode);
    }

    // ------------------------------------------------------------------------
    // Transform Methods
    // ------------------------------------------------------------------------

    @Override
    public final Collection getMethodFilter() {
        return getProviderMap().keySet();
    }

    @Override
    public final boolean transformClass() {
        final Map providerByNameMap = getProviderMap();
        ClassVisitor methodFilterVisitor = new MethodFilterVisitor(this.writer, this.extensions, providerByNameMap, this.maxStacks, this.debugMode);
        reader.accept(methodFilterVisitor, 0);
        return true;
    }

    private Map getProviderMap() {
        // Any other context, null included, gives an empty map. That means no filter, no
        // max-locals pass, and every method passes through MethodFilterVisitor unchanged.
        if (this.context == null || !(this.context instanceof GroupedEntries)) return Collections.emptyMap();
        return ((GroupedEntries) this.context).getGroups();
    }

}
