/*
 * Adapts an AbstractCheckInjector to LogCallEmitter by forwarding emitPlain to injectCheck,
 * swapping the stack size and visitor into that method's order and returning its stack count.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class InjectionStepAdapter implements LogCallEmitter {
    private AbstractCheckInjector injector;

    protected InjectionStepAdapter(AbstractCheckInjector injector) {
        this.injector = injector;
    }

    @Override
    public final int emitPlain(int stackSize, MethodVisitor mv) {
        return this.injector.injectCheck(mv, stackSize);
    }
}
