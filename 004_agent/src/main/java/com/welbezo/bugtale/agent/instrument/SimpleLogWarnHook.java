/*
 * Hooks SimpleLog.log(int, Object, Throwable) and acts as its own emitter, reading the level from
 * local 1, the message from local 2 and the Throwable from local 3. Only calls at LOG_LEVEL_WARN
 * or above pass the guard. emitLevel reports the raw int level rather than a mapped code. Every
 * emit method writes one instruction, so each returns its argument plus one.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * WARN-level hook for SimpleLog::log.
 */
public final class SimpleLogWarnHook extends AbstractLogHook implements LogEmitter {

    public SimpleLogWarnHook(int something) {
        super(1);
    }

    @Override
    protected final Map getTargetMethodSpecs() {
        return singletonMapOf("org/apache/commons/logging/impl/SimpleLog",
                "log(ILjava/lang/Object;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final LogEmitter createVisitorFactory() {
        return new SimpleLogHookAdapter(this);
    }

    @Override
    public final int emitBranchTo(MethodVisitor mv2, int instructionLiteral, Label label) {
        int offset = instructionLiteral;
        offset += 1;
        mv2.visitVarInsn(21, 1);
        offset += 1;
        mv2.visitFieldInsn(178, "org/apache/commons/logging/impl/SimpleLog", "LOG_LEVEL_WARN", "I");
        offset += 1;
        // IF_ICMPLT jumps to label when the level is below LOG_LEVEL_WARN, while equal or higher
        // levels fall through.
        mv2.visitJumpInsn(161, label);
        return offset;
    }

    @Override
    public final int emitLoadArgs(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        offset += 1;
        mv2.visitVarInsn(25, 2);
        return offset;
    }

    @Override
    public final int emitStoreArgs(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        offset += 1;
        mv2.visitVarInsn(25, 3);
        return offset;
    }

    @Override
    public final int emitLevelCall(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        offset += 1;
        // ASTORE replaces the message parameter in slot 2 with the reference on top of the stack.
        mv2.visitVarInsn(58, 2);
        return offset;
    }

    @Override
    public final int emitLevel(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        offset += 1;
        mv2.visitVarInsn(21, 1);
        return offset;
    }
}
