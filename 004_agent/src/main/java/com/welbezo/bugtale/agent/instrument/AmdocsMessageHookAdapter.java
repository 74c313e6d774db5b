/*
 * Emitter for the logMsg overload taking an AbstractMessage. Site entry and exit update the
 * XmenCallsCount counter through InsnHelper. When the exit is not loading a flag, it also writes a
 * counter jump, the shared level check and the host's report, all skipping to one label. Its stack
 * helpers rearrange operand values instead of reading locals.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AmdocsMessageHookAdapter implements LogEmitter {

    private AmdocsLogMsgHook host;

    protected AmdocsMessageHookAdapter(AmdocsLogMsgHook host) { this.host = host; }

    @Override
    public final int emitSite(int instructionLiteral, MethodVisitor visitor, String methodName, String methodDesc) {
        return InsnHelper.emitCounterEnter(visitor, instructionLiteral, CyderConstants.XmenCallsCount);
    }

    @Override
    public final int emitFlag(int instructionLiteral, MethodVisitor visitor, boolean loadFlag) {
        // With loadFlag set, only the counter exit is emitted.
        int offset = InsnHelper.emitCounterExit(visitor, instructionLiteral, CyderConstants.XmenCallsCount);
        if (loadFlag) {
            return offset;
        }
        Label label = new Label();
        offset = InsnHelper.emitCounterJump(visitor, offset, label, CyderConstants.XmenCallsCount, 3);
        offset = AmdocsLogMsgHook.emitLevelCheck(visitor, offset, label);
        offset = this.host.emitLogReport(visitor, offset, this, label);
        visitor.visitLabel(label);
        return offset;
    }

    @Override
    public final int emitBranchTo(MethodVisitor visitor, int offset2, Label label) {
        return AmdocsLogMsgHook.emitLevelCheck(visitor, offset2, label);
    }

    @Override
    public final int emitLoadArgs(MethodVisitor visitor, int offset) {
        ++offset;
        // SWAP then DUP_X1 turn ..., a, b into ..., a, b, a, copying the value under the top onto
        // the top.
        visitor.visitInsn(95);
        ++offset;
        visitor.visitInsn(90);
        return offset;
    }

    @Override
    public final int emitStoreArgs(MethodVisitor visitor, int offset2) {
        return AmdocsLogMsgHook.loadThrowable(visitor, offset2);
    }

    @Override
    public final int emitLevel(MethodVisitor visitor, int offset2) {
        return AmdocsLogMsgHook.emitLevelCode(visitor, offset2);
    }

    @Override
    public final int emitLevelCall(MethodVisitor visitor, int offset) {
        ++offset;
        // SWAP then POP turn ..., a, b into ..., b, dropping the value under the top.
        visitor.visitInsn(95);
        ++offset;
        visitor.visitInsn(87);
        return offset;
    }
}
