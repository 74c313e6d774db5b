/*
 * Transformer that rewrites only the methods keyed in slotsByKey, handing the whole parse to
 * SelectiveClassVisitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ClassTransformer for selective methods.
 */
public final class ClassRewriter extends AbstractClassTransformer {

    public ClassRewriter(ClassReader classReader, ClassWriter classWriter, List hookAdapters2, Object options, boolean withSemanticHash) {
        super(classReader, classWriter, hookAdapters2, options, withSemanticHash);
    }

    @Override
    protected final Collection targetKeys() {
        // Keys come from a String[] context, with duplicates collapsed by the set. A null or any
        // other context type yields an empty set.
        return this.context == null || !(this.context instanceof String[])
                ? new HashSet()
                : Arrays.stream((String[]) this.context).collect(Collectors.toSet());
    }

    @Override
    protected final boolean accepts() {
        SelectiveClassVisitor visitor = new SelectiveClassVisitor(this.writer, this.visitors, this.slotsByKey.keySet(), this.slotsByKey);
        // Flags 0 make the reader parse the class fully. The method returns true on every call.
        this.reader.accept(visitor, 0);
        return true;
    }
}
