package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AmdocsStringStrategy implements LogCallEmitter {

    private AmdocsLogPatcher owner;

    protected AmdocsStringStrategy(AmdocsLogPatcher patcher) {
        owner = patcher;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor visitor, String desc, String desc1) {
        return owner.weaveCallSite(visitor, pos, this);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor visitor, boolean flag) {
        return AmdocsLogPatcher.loadCallsCount(visitor, pos);
    }

    @Override
    public final int emitBranch(MethodVisitor visitor, int pos, Label label) {
        return AmdocsLogPatcher.emitLevelCheck(visitor, pos, label);
    }

    @Override
    public final int emitPriority(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 2);
        return next;
    }

    @Override
    public final int emitThrowable(MethodVisitor visitor, int pos) {
        return AmdocsLogPatcher.emitLoadArg3(visitor, pos);
    }

    @Override
    public final int emitLevelValue(MethodVisitor visitor, int pos) {
        return AmdocsLogPatcher.emitLevelToInt(visitor, pos);
    }

    @Override
    public final int emitMarker(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(58, 2);
        return next;
    }
}
