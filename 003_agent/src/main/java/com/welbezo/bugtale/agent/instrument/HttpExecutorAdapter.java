/*
 * Forwards hook callbacks to the owning HttpClientInstrumenter. Entry emits the header insertion,
 * passing true as the last argument, and exit emits the response check, passing whether an
 * exception was thrown.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Hooks the entry and exit of the request execution method
 */
public final class HttpExecutorAdapter implements CodeEmitter
{
    private HttpClientInstrumenter owner;

    protected HttpExecutorAdapter (HttpClientInstrumenter owner)
    {
        this.owner = owner;
    }

    @Override
    public final int emitProbe(int pos, MethodVisitor mv, String containerClassName, String cloneMethodDescriptor)
    {
        return owner.emitPutHeader(mv, pos, true);
    }

    @Override
    public final int emitExit(int pos, MethodVisitor mv, boolean exceptionThrown)
    {
        return owner.emitCheckResponse(mv, pos, exceptionThrown);
    }
}
