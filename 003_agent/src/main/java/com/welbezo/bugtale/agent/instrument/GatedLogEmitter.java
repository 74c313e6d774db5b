package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.LFH;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.tracing.tvm.TKM;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.a.tvm.XMH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Base class for a provider that gates logging calls through the LogFace
 * decision.
 */
public abstract class GatedLogEmitter extends TransformProvider {

    private final int sourceId;

    private final CodeEmitter emitter;

    protected GatedLogEmitter(int sourceId) {
        this.sourceId = sourceId;
        this.emitter = createEmitter();
    }

    /**
     * Creates a CodeEmitter that can output the bytecode for logging calls.
     */
    protected abstract CodeEmitter createEmitter();

    @Override
    public MethodContext process(MethodContext m) {
        if (emitter == null) {
            return null;
        }

        m.probeEmitter = emitter;
        m.withBodyVisitor(new MethodEntryExitVisitor(m.withSlot(2)));

        return m;
    }

    /**
     * Emits the call-count guard followed by the LogFace decision code. All
     * skipping paths jump to a label placed after the emitted code.
     */
    protected final int emitGuardedCall(MethodVisitor mv, int insnCount,
                                        CodeEmitter varEmitter) {
        Label shouldRecordLbl = new Label();

        insnCount = InsnHelper.emitFieldDecrement(mv, insnCount, RuntimeField.XmenCallsCount);
        insnCount = InsnHelper.emitCompareBranch(mv, insnCount, shouldRecordLbl, RuntimeField.XmenCallsCount);

        insnCount = varEmitter.emitSkipCheck(mv, insnCount, shouldRecordLbl);
        insnCount = emitGuardCheck(mv, insnCount, varEmitter, shouldRecordLbl);

        mv.visitLabel(shouldRecordLbl);

        return insnCount;
    }

    /**
     * Asks the LogFace gate whether to handle the logging call. If it does,
     * the message is converted through {@code atl}; otherwise it is formatted
     * through XH. A non-null result is passed to the emitter and control jumps
     * to {@code ldec}; a null result is dropped.
     */
    protected final int emitGuardCheck(MethodVisitor mv,
                                       int startLocal,
                                       CodeEmitter varEmitter,
                                       Label ldec) {
        int insnCount = startLocal;
        final Label notLogFaceLbl = new Label();

        final int opcode;

        if (!ClassTransformer.CONFIG.useThreadGate) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LFH.class),
                               "h", "()Z", false);
            insnCount++;
            opcode = Opcodes.IFEQ;

        } else {
            insnCount += InsnHelper.emitCurrentThread(mv);

            insnCount = varEmitter.pushThrowable(mv, insnCount);

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XMH.class),
                               "h", "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z", false);

            insnCount++;
            opcode = Opcodes.IFNE;

        }

        // skip LogFacing if the gate declines
        mv.visitJumpInsn(opcode, notLogFaceLbl);
        insnCount++;

        if (computeFrames) {
            insnCount += InsnHelper.emitCurrentThread(mv);
            insnCount += InsnHelper.emitGetField(mv, RuntimeField.LogFaceId);
            insnCount = InsnHelper.emitPrintln(mv, insnCount, "Decided to LogFace for ");

            insnCount++;
            mv.visitInsn(Opcodes.POP);
        }

        if (!ClassTransformer.CONFIG.useThreadGate) {
            insnCount = varEmitter.pushMessage(mv, insnCount);

            insnCount++;
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LFH.class),
                               "atl", "(Ljava/lang/Object;)Ljava/lang/String;", false);
        } else {
            insnCount = varEmitter.pushMessage(mv, insnCount);

            insnCount = varEmitter.pushThrowable(mv, insnCount);

            insnCount++;
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TKM.class),
                               "atl", "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;", false);
        }

        Label ifDecodedLbl = new Label();
        insnCount++;
        mv.visitInsn(Opcodes.DUP);

        insnCount++;
        mv.visitJumpInsn(Opcodes.IFNULL, ifDecodedLbl);

        insnCount = varEmitter.emitWithMessage(mv, insnCount);

        mv.visitJumpInsn(Opcodes.GOTO, ldec);
        insnCount++;

        mv.visitLabel(ifDecodedLbl);

        // no replacement message: drop the null
        insnCount++;
        mv.visitInsn(Opcodes.POP);

        mv.visitJumpInsn(Opcodes.GOTO, ldec);
        insnCount++;

        mv.visitLabel(notLogFaceLbl);

        if (computeFrames) {
            insnCount += InsnHelper.emitCurrentThread(mv);
            insnCount += InsnHelper.emitGetField(mv, RuntimeField.LogFaceId);
            insnCount = InsnHelper.emitPrintln(mv, insnCount, "Not loggfacing for ");

            insnCount++;
            mv.visitInsn(Opcodes.POP);
        }

        insnCount = varEmitter.pushMessage(mv, insnCount);

        insnCount++;
        ASMUtil.visitIntConst(mv, sourceId);

        insnCount = varEmitter.pushLevel(mv, insnCount);

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME,
                           "c", "(II)I", false);

        insnCount = varEmitter.pushThrowable(mv, insnCount);

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(XH.class),
                           "h", "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/String;", false);

        insnCount++;
        mv.visitInsn(Opcodes.DUP);

        Label ifNullLbl = new Label();

        insnCount++;

        mv.visitJumpInsn(Opcodes.IFNULL, ifNullLbl);

        insnCount = varEmitter.emitWithMessage(mv, insnCount);

        insnCount++;

        mv.visitJumpInsn(Opcodes.GOTO, ldec);

        mv.visitLabel(ifNullLbl);

        insnCount++;
        mv.visitInsn(Opcodes.POP);

        return insnCount;
    }

    protected static int pushCallsCount(MethodVisitor mv, int sc) {
        return InsnHelper.emitFieldIncrement(mv, sc, RuntimeField.XmenCallsCount);
    }
}
