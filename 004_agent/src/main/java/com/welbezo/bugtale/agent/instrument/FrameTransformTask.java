/*
 * Transformer whose accepts step runs the reader, with no flags, through a ConstructorVisitorRouter
 * built from the base class's writer, visitors and context, and always returns true.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class FrameTransformTask extends AbstractClassTransformer {

    public FrameTransformTask(ClassReader cr, ClassWriter cw, List vs, Object cfg, boolean log) {
        super(cr, cw, vs, cfg, log);
    }

    @Override
    protected final boolean accepts() {
        ConstructorVisitorRouter injector = new ConstructorVisitorRouter(this.writer, this.visitors, this.context);
        this.reader.accept(injector, 0);
        return true;
    }
}
