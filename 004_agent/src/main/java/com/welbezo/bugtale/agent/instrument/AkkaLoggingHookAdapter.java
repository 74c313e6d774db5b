/*
 * Adapter returned by the owning hook's createVisitorFactory. It forwards both callbacks to code
 * on that hook.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AkkaLoggingHookAdapter implements LogCallEmitter {

    private AkkaLoggingHook owner;

    protected AkkaLoggingHookAdapter(AkkaLoggingHook owner) { this.owner = owner; }

    @Override
    public final int emitForSignature(int instructionLiteral, MethodVisitor mv2, String methodName, String methodDesc) {
        // The hook itself is passed as emitter, so its emit methods generate the site code. The
        // name and descriptor go unused.
        return this.owner.emitLogSite(mv2, instructionLiteral, owner);
    }

    @Override
    public final int emitForFlag(int instructionLiteral, MethodVisitor mv2, boolean loadFlag) {
        return AkkaLoggingHook.emitLogExit(mv2, instructionLiteral);
    }
}
