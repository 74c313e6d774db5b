package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AkkaLoggingHookAdapter implements LogEmitter {

    private AkkaLoggingHook owner;

    protected AkkaLoggingHookAdapter(AkkaLoggingHook owner) { this.owner = owner; }

    @Override
    public final int emitSite(int instructionLiteral, MethodVisitor mv2, String methodName, String methodDesc) {
        return this.owner.emitLogSite(mv2, instructionLiteral, owner);
    }

    @Override
    public final int emitFlag(int instructionLiteral, MethodVisitor mv2, boolean loadFlag) {
        return AkkaLoggingHook.emitLogExit(mv2, instructionLiteral);
    }
}
