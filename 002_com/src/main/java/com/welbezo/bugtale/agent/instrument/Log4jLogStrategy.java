package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class Log4jLogStrategy implements LogCallEmitter {

    private Log4jCorePatcher owner;

    protected Log4jLogStrategy(Log4jCorePatcher patcher) {
        owner = patcher;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor visitor, String desc, String desc1) {
        return owner.weaveCallSite(visitor, pos, this);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor visitor, boolean flag) {
        return Log4jCorePatcher.loadCallsCount(visitor, pos);
    }

    @Override
    public final int emitBranch(MethodVisitor visitor, int pos, Label label) {
        return Log4jCorePatcher.emitWarnCheck(visitor, pos, label, 1);
    }

    @Override
    public final int emitThrowable(MethodVisitor visitor, int pos) {
        return Log4jCorePatcher.emitLoadVar(visitor, pos, 6);
    }

    @Override
    public final int emitLevelValue(MethodVisitor visitor, int pos) {
        return Log4jCorePatcher.emitLevelIntCall(visitor, pos, 1);
    }

    @Override
    public final int emitPriority(MethodVisitor visitor, int pos) {
        return Log4jCorePatcher.emitGetFormat(visitor, pos, 5);
    }

    @Override
    public final int emitMarker(MethodVisitor visitor, int pos) {
        return owner.emitMessageTypeSwitch(visitor, pos, 5);
    }
}
