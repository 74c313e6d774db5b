/*
 * Emitter for the logMsg overload taking a String message. Site and exit code come from the host
 * hook, and level handling uses the host's static helpers. The message is read from and written
 * back to local 2.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AmdocsStringHookAdapter implements LogEmitter {

    private AmdocsLogMsgHook host;

    protected AmdocsStringHookAdapter(AmdocsLogMsgHook host) { this.host = host; }

    @Override
    public final int emitSite(int instructionLiteral, MethodVisitor mv2, String methodName, String methodDesc) {
        // Passes this adapter as emitter, so the host builds the site code from this adapter's
        // emit methods.
        return host.emitLogSite(mv2, instructionLiteral, this);
    }

    @Override
    public final int emitFlag(int instructionLiteral, MethodVisitor mv2, boolean loadFlag) {
        return AmdocsLogMsgHook.emitLogExit(mv2, instructionLiteral);
    }

    @Override
    public final int emitBranchTo(MethodVisitor mv2, int instructionLiteral, Label label) {
        return AmdocsLogMsgHook.emitLevelCheck(mv2, instructionLiteral, label);
    }

    @Override
    public final int emitLoadArgs(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        ++offset;
        mv2.visitVarInsn(25, 2);
        return offset;
    }

    @Override
    public final int emitStoreArgs(MethodVisitor mv2, int instructionLiteral) {
        return AmdocsLogMsgHook.loadThrowable(mv2, instructionLiteral);
    }

    @Override
    public final int emitLevel(MethodVisitor mv2, int instructionLiteral) {
        return AmdocsLogMsgHook.emitLevelCode(mv2, instructionLiteral);
    }

    @Override
    public final int emitLevelCall(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        ++offset;
        // ASTORE replaces the String message parameter in slot 2 with the reference on top of the
        // stack. This is the slot given to the ReturnGuardVisitor context.
        mv2.visitVarInsn(58, 2);
        return offset;
    }
}
