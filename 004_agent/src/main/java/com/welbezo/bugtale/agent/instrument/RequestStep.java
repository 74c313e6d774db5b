/*
 * Connects the request side of HttpUrlConnectionTransformer to the LogCallEmitter interface.
 * emitPlain emits the header-setting code with lineNumbers false, so the counter guard is left
 * out, and returns the updated stack size.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class RequestStep implements LogCallEmitter {

    private HttpUrlConnectionTransformer transformer;

    protected RequestStep(HttpUrlConnectionTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public final int emitPlain(int stackSize, MethodVisitor mv) {
        int currentStackSize = stackSize;
        currentStackSize = transformer.emitRequestCheck(mv, currentStackSize, false);
        return currentStackSize;
    }
}
