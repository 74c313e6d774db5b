/*
 * Hooks both logMsg overloads of LogCls, one with a String message and one with an
 * AbstractMessage, and gives each its own emitter and guarding visitor. createVisitor picks the
 * pair by descriptor. Both adapters share the static helpers here, which read the LogLevel from
 * local 1 and the Throwable from local 3. emitLevelCheck lets only fatalCN, warningCN and errorCN
 * through, and emitLevelCode turns those levels into an int code.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Hook implementation for Amdocs logging.
 */
public final class AmdocsLogMsgHook extends AbstractLogHook {

    private final AmdocsStringHookAdapter stringMsgHook;
    private final AmdocsMessageHookAdapter messageHook;

    public AmdocsLogMsgHook(int etc) {
        super(3);
        this.stringMsgHook = new AmdocsStringHookAdapter(this);
        this.messageHook = new AmdocsMessageHookAdapter(this);
    }

    @Override
    protected final Map getTargetMethodSpecs() {
        return this.mapOf(null, "amdocs/epi/log/LogCls",
                "logMsg(Lamdocs/epi/log/LogLevel;Ljava/lang/String;Ljava/lang/Throwable;Z)V",
                "logMsg(Lamdocs/epi/log/LogLevel;Lamdocs/epi/util/AbstractMessage;Ljava/lang/Throwable;Z)V");
    }

    @Override
    protected final LogEmitter createVisitorFactory() {
        return null;
    }

    @Override
    public final MethodContext createVisitor(MethodContext ctx) {
        if ("logMsg".equals(ctx.methodName)) {
            // AbstractMessage overload. MethodCallGuard receives a context whose tracked set holds
            // only localize() on AbstractMessage, written as owner, name and descriptor run
            // together with no separator.
            if ("(Lamdocs/epi/log/LogLevel;Lamdocs/epi/util/AbstractMessage;Ljava/lang/Throwable;Z)V".equals(ctx.methodDesc)) {
                Set set = Collections.singleton("amdocs/epi/util/AbstractMessagelocalize()Ljava/lang/String;");
                ctx.emitter = this.messageHook;
                ctx.trackedCalls = set;
                ctx.wrappedVisitor = new MethodCallGuard(ctx);
                return ctx;
            }
            // String overload. The ReturnGuardVisitor context is marked with slot 2, the message
            // parameter that the string adapter later overwrites.
            if ("(Lamdocs/epi/log/LogLevel;Ljava/lang/String;Ljava/lang/Throwable;Z)V".equals(ctx.methodDesc)) {
                ctx.emitter = stringMsgHook;
                ctx.wrappedVisitor = new ReturnGuardVisitor(ctx.withLocalSlot(2));
                return ctx;
            }
        }
        // Any other method, including a logMsg with another descriptor, gets null.
        return null;
    }

    /**
     * Compares local 1 by reference against the LogLevel static fields. fatalCN or warningCN jump
     * to label2 and continue, errorCN falls through, and any other level jumps to label. Nine
     * instructions are written.
     */
    protected static int emitLevelCheck(MethodVisitor visitor, int offset, Label label) {
        Label label2 = new Label();
        ++offset;
        visitor.visitVarInsn(25, 1);
        ++offset;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "fatalCN", "Lamdocs/epi/log/LogLevel;");
        ++offset;
        visitor.visitJumpInsn(165, label2);
        ++offset;
        visitor.visitVarInsn(25, 1);
        ++offset;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "warningCN", "Lamdocs/epi/log/LogLevel;");
        ++offset;
        visitor.visitJumpInsn(165, label2);
        ++offset;
        visitor.visitVarInsn(25, 1);
        ++offset;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "errorCN", "Lamdocs/epi/log/LogLevel;");
        ++offset;
        visitor.visitJumpInsn(166, label);
        visitor.visitLabel(label2);
        return offset;
    }

    protected static int loadThrowable(MethodVisitor visitor, int offset) {
        ++offset;
        visitor.visitVarInsn(25, 3);
        return offset;
    }

    /**
     * Pushes 7 for fatalCN, 6 for errorCN and 5 otherwise. For example, a warningCN call fails
     * both reference tests and pushes 5.
     */
    protected static int emitLevelCode(MethodVisitor visitor, int offset) {
        Label label = new Label();
        Label label2 = new Label();
        Label label3 = new Label();
        ++offset;
        visitor.visitVarInsn(25, 1);
        ++offset;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "fatalCN", "Lamdocs/epi/log/LogLevel;");
        ++offset;
        visitor.visitJumpInsn(165, label);
        ++offset;
        visitor.visitVarInsn(25, 1);
        ++offset;
        visitor.visitFieldInsn(178, "amdocs/epi/log/LogLevel", "errorCN", "Lamdocs/epi/log/LogLevel;");
        ++offset;
        visitor.visitJumpInsn(165, label2);
        ++offset;
        ASMUtil.visitIntConst(visitor, 5);
        ++offset;
        visitor.visitJumpInsn(167, label3);
        visitor.visitLabel(label2);
        ++offset;
        ASMUtil.visitIntConst(visitor, 6);
        ++offset;
        visitor.visitJumpInsn(167, label3);
        visitor.visitLabel(label);
        ++offset;
        ASMUtil.visitIntConst(visitor, 7);
        visitor.visitLabel(label3);
        return offset;
    }
}
