package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.core.context.CRI;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Base class for a provider that records logging calls through CH, limited
 * by the configured message count and log level.
 */
public abstract class RateLimitedLogEmitter extends TransformProvider {
    private final int sourceId;
    private final CodeEmitter emitter;

    private volatile int maxMessages;

    protected RateLimitedLogEmitter(int sourceId) {
        this.sourceId = sourceId;
        this.emitter = createEmitter();
    }

    /**
     * Creates a CodeEmitter that can output the bytecode for logging calls.
     */
    protected abstract CodeEmitter createEmitter();

    @Override
    public final MethodContext process(MethodContext m) {
        if (emitter == null) {
            return null;
        }

        int minLogLevel = 0;
        maxMessages = -1;
        if (m.getExtra() instanceof CRI) {
            CRI loggerConfig = (CRI) m.getExtra();
            if (loggerConfig.getMaxMessageCount() > 0) {
                maxMessages = loggerConfig.getMaxMessageCount();
            }
            if (XLLC.iVLL(loggerConfig.getMinLogLevel())) {
                minLogLevel = loggerConfig.getMinLogLevel();
            }
        }

        XLLC.icmll(minLogLevel);

        m.probeEmitter = emitter;
        m.withBodyVisitor(new MethodEntryExitVisitor(m.withSlot(10)));

        return m;
    }

    /**
     * Emits the call-count guard, the XLLC.sl check and the call to CH.l.
     * Skipping paths jump to a label placed after the emitted code.
     */
    protected final int emitSampledCall(MethodVisitor mv, int count, CodeEmitter emitter) {
        int insnCount = count;

        Label lDontReport = new Label();

        insnCount = InsnHelper.emitFieldDecrement(mv, insnCount, RuntimeField.CerebroCallsCount);
        insnCount = InsnHelper.emitCompareBranch(mv, insnCount, lDontReport, RuntimeField.CerebroCallsCount);

        // skip when XLLC.sl(sourceId, level) is false
        insnCount++;
        ASMUtil.visitIntConst(mv, sourceId);
        insnCount = emitter.pushLevel(mv, insnCount);
        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME,
                "sl", "(II)Z", false);
        insnCount++;
        mv.visitJumpInsn(Opcodes.IFEQ, lDontReport);

        // record the call
        insnCount++;
        ASMUtil.visitIntConst(mv, maxMessages);
        insnCount++;
        ASMUtil.visitIntConst(mv, sourceId);
        insnCount = emitter.pushRecordArgs(mv, insnCount);
        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CH.class),
                "l", CH.L_METHOD_DESC, false);

        mv.visitLabel(lDontReport);

        return insnCount;
    }

    protected static int pushCallsCount(MethodVisitor mv, int sc) {
        return InsnHelper.emitFieldIncrement(mv, sc, RuntimeField.CerebroCallsCount);
    }

    protected static int pushNull(MethodVisitor mv, int sc) {
        sc++;
        mv.visitInsn(Opcodes.ACONST_NULL);
        return sc;
    }

    protected final int pushNulls(MethodVisitor mv, int repeat, int sc) {
        int insnCount = sc;
        for (int i = 0; i < repeat; i++) {
            insnCount = pushNull(mv, insnCount);
        }
        return insnCount;
    }

    protected static int loadVar(MethodVisitor mv, int varNo, int sc) {
        int insnCount = sc;
        insnCount++;
        mv.visitVarInsn(Opcodes.ALOAD, varNo);
        return insnCount;
    }

    protected static int boxInt(MethodVisitor mv, int value, int sc) {
        int insnCount = sc;

        insnCount++;
        ASMUtil.visitIntConst(mv, value);
        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;",
                false);
        return insnCount;
    }

    protected static int pushCurrentTimeMillis(MethodVisitor mv, int sc) {
        int insnCount = sc;

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);

        return insnCount;
    }

    /**
     * Pushes local 5 when {@code present} is true, otherwise null.
     */
    protected final int pushOptionalArg(MethodVisitor mv, int varNo, boolean present, int sc) {
        int insnCount = sc;
        if (present) {
            insnCount++;
            mv.visitVarInsn(Opcodes.ALOAD, 5);
        } else {
            insnCount = pushNull(mv, insnCount);
        }
        return insnCount;
    }
}
