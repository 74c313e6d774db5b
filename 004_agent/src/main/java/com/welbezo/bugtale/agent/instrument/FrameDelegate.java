/*
 * Adapts a Slf4jSimpleLoggerHook to LogCallEmitter by forwarding both emit calls to it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class FrameDelegate implements LogCallEmitter {
    private Slf4jSimpleLoggerHook delegate;

    protected FrameDelegate(Slf4jSimpleLoggerHook delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor method, String methodName, String methodDesc) {
        // Every signature gets the same handler site, with the hook serving as its own emitter.
        return delegate.emitHandlerSite(method, pos, delegate);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor method, boolean saveFrame) {
        return Slf4jSimpleLoggerHook.emitDefaultFlag(method, pos);
    }
}
