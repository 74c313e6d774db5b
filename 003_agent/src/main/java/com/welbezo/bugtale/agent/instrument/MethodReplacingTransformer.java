/*
 * Rewrites a class in two passes over the same ClassReader. MethodCollector first gathers a region
 * list per method. MethodReplacingVisitor then writes the class through the writer, wrapping each
 * method whose list is not empty.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class MethodReplacingTransformer extends ClassTransformer {

    private final List methodList;

    public MethodReplacingTransformer(ClassReader r, ClassWriter w, List methods, Object excTrace, boolean listen) {
        super(r, w, methods, excTrace, listen);
        this.methodList = methods;
    }

    @Override
    protected final boolean transformClass() {
        MethodCollector mc = new MethodCollector();
        this.reader.accept(mc, 0);
        // The map must be complete before the second accept begins, which is why the collector
        // pass runs first.
        MethodReplacingVisitor mr = new MethodReplacingVisitor(this.writer, mc.methodMap, this.methodList);
        this.reader.accept(mr, 0);
        return true;
    }
}
