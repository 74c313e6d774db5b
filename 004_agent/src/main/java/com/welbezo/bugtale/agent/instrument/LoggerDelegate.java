/*
 * Bridges LogCallEmitter calls to the LoggerCallInjector that created it in createHandler.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class LoggerDelegate implements LogCallEmitter {
    private LoggerCallInjector delegate;

    protected LoggerDelegate(LoggerCallInjector delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor method, String methodName, String methodDesc) {
        return delegate.emitHandlerSite(method, pos, delegate);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor method, boolean saveFrame) {
        // Flag code comes from the static default helper whatever saveFrame is; the advanced
        // position is returned.
        return LoggerCallInjector.emitDefaultFlag(method, pos);
    }
}
