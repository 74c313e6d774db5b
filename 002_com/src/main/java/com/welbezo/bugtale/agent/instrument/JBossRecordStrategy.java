package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class JBossRecordStrategy implements LogCallEmitter {

    private JBossLogPatcher owner;

    protected JBossRecordStrategy(JBossLogPatcher patcher) {
        owner = patcher;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor visitor, String desc, String desc1) {
        return owner.weaveCallSite(visitor, pos, owner);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor visitor, boolean flag) {
        return JBossLogPatcher.loadCallsCount(visitor, pos);
    }
}
