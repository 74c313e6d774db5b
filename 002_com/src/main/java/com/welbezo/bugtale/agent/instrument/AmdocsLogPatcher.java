package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class AmdocsLogPatcher extends AbstractLogWeaver {

    private final AmdocsStringStrategy stringStrategy = new AmdocsStringStrategy(this);
    private final AmdocsMessageStrategy messageStrategy = new AmdocsMessageStrategy(this);

    public AmdocsLogPatcher(int modeFlag) {
        super(3);
    }

    @Override
    protected final Map buildMap() {
        return mapOf(null, "amdocs/epi/log/LogCls",
                "logMsg(Lamdocs/epi/log/LogLevel;Ljava/lang/String;Ljava/lang/Throwable;Z)V",
                "logMsg(Lamdocs/epi/log/LogLevel;Lamdocs/epi/util/AbstractMessage;Ljava/lang/Throwable;Z)V");
    }

    @Override
    protected final LogCallEmitter createDelegate() {
        return null;
    }

    @Override
    public final MethodContext createVisitor(MethodContext ctx) {
        if (!"logMsg".equals(ctx.getMethodName())) {
            return null;
        }
        String desc = ctx.getDescriptor();
        if ("(Lamdocs/epi/log/LogLevel;Lamdocs/epi/util/AbstractMessage;Ljava/lang/Throwable;Z)V".equals(desc)) {
            Set instrumentedCalls = Collections.singleton("amdocs/epi/util/AbstractMessagelocalize()Ljava/lang/String;");
            return ctx.withBodyVisitor(
                    new CountingMethodVisitor(
                            ctx.withEntryInstrumenter(messageStrategy)
                                    .withInstrumentedCalls(instrumentedCalls)));
        }
        if ("(Lamdocs/epi/log/LogLevel;Ljava/lang/String;Ljava/lang/Throwable;Z)V".equals(desc)) {
            return ctx.withBodyVisitor(
                    new TryCatchMethodVisitor(
                            ctx.withEntryInstrumenter(stringStrategy).withSlot(2)));
        }
        return null;
    }

    // Jumps to label unless the level in slot 1 is fatalCN, warningCN or errorCN.
    protected static int emitLevelCheck(MethodVisitor visitor, int pos, Label label) {
        int next = pos;
        Label match = new Label();
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "fatalCN", "Lamdocs/epi/log/LogLevel;");
        next++;
        visitor.visitJumpInsn(165, match);
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "warningCN", "Lamdocs/epi/log/LogLevel;");
        next++;
        visitor.visitJumpInsn(165, match);
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "errorCN", "Lamdocs/epi/log/LogLevel;");
        next++;
        visitor.visitJumpInsn(166, label);
        visitor.visitLabel(match);
        return next;
    }

    protected static int emitLoadArg3(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 3);
        return next;
    }

    // Pushes 7 for fatalCN, 6 for errorCN and 5 for any other level.
    protected static int emitLevelToInt(MethodVisitor visitor, int pos) {
        int next = pos;
        Label error = new Label();
        Label end = new Label();
        Label other = new Label();
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "fatalCN", "Lamdocs/epi/log/LogLevel;");
        next++;
        visitor.visitJumpInsn(165, other);
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "errorCN", "Lamdocs/epi/log/LogLevel;");
        next++;
        visitor.visitJumpInsn(165, error);
        next++;
        ASMUtil.visitIntConst(visitor, 5);
        next++;
        visitor.visitJumpInsn(167, end);
        visitor.visitLabel(error);
        next++;
        ASMUtil.visitIntConst(visitor, 6);
        next++;
        visitor.visitJumpInsn(167, end);
        visitor.visitLabel(other);
        next++;
        ASMUtil.visitIntConst(visitor, 7);
        visitor.visitLabel(end);
        return next;
    }
}
