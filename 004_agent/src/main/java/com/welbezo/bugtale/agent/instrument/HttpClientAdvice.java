/*
 * Entry and exit hook for the HttpClient method, delegating both to its owner. emitSite calls
 * emitRequestCheck with true, and emitFlag passes throwable on to emitResponseCheck. Its only
 * state is owner, set once at construction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class HttpClientAdvice implements LogCallEmitter {

    private HttpClientInstrumenter owner;

    protected HttpClientAdvice(HttpClientInstrumenter owner) {
        this.owner=owner;
    }

    @Override
    public final int emitForSignature(int stackSize, MethodVisitor visitor, String className, String methodName)
    {
        return owner.emitRequestCheck(visitor, stackSize, true);
    }

    @Override
    public final int emitForFlag(int stackSize, MethodVisitor visitor, boolean throwable)
    {
        return owner.emitResponseCheck(visitor, stackSize, throwable);
    }
}
