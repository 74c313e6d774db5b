/*
 * Builds a method-exit step once, in the constructor through createStep, which runs before any
 * subclass constructor body, and attaches it to each method context it prepares.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class AbstractMethodInjector extends MethodProvider {
    private final LogCallEmitter step;

    public AbstractMethodInjector() {
        step = createStep();
    }

    @Override
    public final MethodContext createVisitor(MethodContext context) {
        MethodContext prepared = context.withExitInstrumenter(step);

        prepared = prepared.withSlot(7);

        // The entry visitor wraps the prepared context, but the body visitor is set on the context
        // passed in.
        return context.withBodyVisitor(new EntryMethodVisitor(prepared));
    }

    protected abstract LogCallEmitter createStep();

    protected abstract int injectCheck(MethodVisitor mv, int stackSize);

    protected abstract int loadIntArg(MethodVisitor mv, int stackSize);

    protected abstract int loadStringArg(MethodVisitor mv, int stackSize);
}
