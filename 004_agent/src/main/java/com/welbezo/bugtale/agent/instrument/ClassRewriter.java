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
    protected final Collection getSelectedMethods() {
        return this.options == null || !(this.options instanceof String[])
                ? new HashSet()
                : Arrays.stream((String[]) this.options).collect(Collectors.toSet());
    }

    @Override
    protected final boolean transformClass() {
        SelectiveClassVisitor visitor = new SelectiveClassVisitor(this.classWriter, this.hookAdapters, this.methodSlots.keySet(), this.methodSlots);
        this.classReader.accept(visitor, 0);
        return true;
    }
}
