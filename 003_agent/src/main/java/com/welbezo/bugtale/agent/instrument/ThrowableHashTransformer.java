/*
 * Runs a single pass through ConstructorVisitorRouter, so only constructors receive injected code.
 * The base class's context must be an ETL or null, because the router casts it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class ThrowableHashTransformer extends ClassTransformer {

    public ThrowableHashTransformer(ClassReader r, ClassWriter w, List methods, Object excTrace, boolean listen) {
        super(r, w, methods, excTrace, listen);
    }

    @Override
    protected final boolean transformClass() {
        ConstructorVisitorRouter cv = new ConstructorVisitorRouter(this.writer, this.extensions, this.context);
        this.reader.accept(cv, 0);
        // Returns true whether or not any constructor was changed.
        return true;
    }
}
