/*
 * Supplies AdviceBase's body step: after what LogbackTransformer.boxInt emits, it loads object
 * references from locals 5, 6 and 7, then passes 3 to the transformer's pushNulls and returns the
 * resulting stack count.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ArgumentAdvice extends AdviceBase {
    private LogbackTransformer transformer;

    protected ArgumentAdvice(LogbackTransformer transformer) {
        super(transformer);
        this.transformer = transformer;
    }

    @Override
    protected final int emitBody(MethodVisitor visitor, int index, int count) {
        int depth = LogbackTransformer.boxInt(visitor, 2, index);
        ++depth;
        visitor.visitVarInsn(25, 5);
        ++depth;
        visitor.visitVarInsn(25, 6);
        ++depth;
        visitor.visitVarInsn(25, 7);
        return this.transformer.pushNulls(visitor, 3, depth);
    }
}
