package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AmdocsMessageStrategy implements LogCallEmitter {

    private AmdocsLogPatcher owner;

    protected AmdocsMessageStrategy(AmdocsLogPatcher patcher) {
        owner = patcher;
    }

    @Override
    public final int emitForSignature(int pos, MethodVisitor visitor, String desc, String desc1) {
        return ProbeCodegen.emitExitProbe(visitor, pos, ContextField.XmenCallsCount);
    }

    @Override
    public final int emitForFlag(int pos, MethodVisitor visitor, boolean flag) {
        int start = ProbeCodegen.emitEnterProbe(visitor, pos, ContextField.XmenCallsCount);
        if (flag) {
            return start;
        }
        Label end = new Label();
        int level = AmdocsLogPatcher.emitLevelCheck(visitor,
                ProbeCodegen.emitCompareJumpOp(visitor, start, end, ContextField.XmenCallsCount, 3), end);
        int next = owner.weaveLogDecision(visitor, level, this, end);
        visitor.visitLabel(end);
        return next;
    }

    @Override
    public final int emitBranch(MethodVisitor visitor, int pos, Label label) {
        return AmdocsLogPatcher.emitLevelCheck(visitor, pos, label);
    }

    @Override
    public final int emitPriority(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitInsn(95);
        next++;
        visitor.visitInsn(90);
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
        visitor.visitInsn(95);
        next++;
        visitor.visitInsn(87);
        return next;
    }
}
