/*
 * Hooks tinylog's Logger.output method by emitting the bytecode pieces that AbstractLogHook
 * splices into it. Each emit method reads output's locals, treating slot 2 as the Level, slot 3 as
 * the Throwable and slot 4 as the message object. Each returns pos advanced by the number of
 * instructions written, with labels not counted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class LoggerCallInjector extends AbstractLogHook implements LogEmitter {
    public LoggerCallInjector(int a) {
        super(10);
    }

    @Override
    protected final Map getLoggerMethods() {
        return singletonMapOf("org/pmw/tinylog/Logger", "output(Lorg/pmw/tinylog/Configuration;ILorg/pmw/tinylog/Level;Ljava/lang/Throwable;Ljava/lang/Object;[Ljava/lang/Object;)V");
    }

    @Override
    protected final LogEmitter createHandler() {
        return new LoggerDelegate(this);
    }

    // Jumps to the given label unless the level is ERROR or WARNING.
    @Override
    public final int emitBranchTo(MethodVisitor method, int pos, Label l) {
        // Uses reference comparisons (IF_ACMPEQ, IF_ACMPNE) on the enum constants; six
        // instructions, so the result is pos + 6.
        int i = pos;
        Label ll = new Label();
        int i3 = i + 1;
        method.visitVarInsn(25, 2);
        int i4 = i3 + 1;
        method.visitFieldInsn(178, "org/pmw/tinylog/Level", "ERROR", "Lorg/pmw/tinylog/Level;");
        int i5 = i4 + 1;
        method.visitJumpInsn(165, ll);
        int i6 = i5 + 1;
        method.visitVarInsn(25, 2);
        int i7 = i6 + 1;
        method.visitFieldInsn(178, "org/pmw/tinylog/Level", "WARNING", "Lorg/pmw/tinylog/Level;");
        int i8 = i7 + 1;
        method.visitJumpInsn(166, l);
        method.visitLabel(ll);
        return i8;
    }

    @Override
    public final int emitLoadArgs(MethodVisitor mv, int pos) {
        int i = pos + 1;
        mv.visitVarInsn(25, 4);
        return i;
    }

    // Pushes 3 for WARNING, otherwise 4.
    @Override
    public final int emitLevel(MethodVisitor mv, int pos) {
        int i = pos;
        Label l1 = new Label();
        Label l2 = new Label();
        int i2 = i + 1;
        mv.visitVarInsn(25, 2);
        int i3 = i2 + 1;
        mv.visitFieldInsn(178, "org/pmw/tinylog/Level", "WARNING", "Lorg/pmw/tinylog/Level;");
        int i4 = i3 + 1;
        // Both branches push exactly one int, so the stack matches at l2; six instructions give
        // pos + 6.
        mv.visitJumpInsn(165, l1);
        int i5 = i4 + 1;
        ASMUtil.visitIntConst(mv, 4);
        int i6 = i5 + 1;
        mv.visitJumpInsn(167, l2);
        mv.visitLabel(l1);
        int i7 = i6 + 1;
        ASMUtil.visitIntConst(mv, 3);
        mv.visitLabel(l2);
        return i7;
    }

    @Override
    public final int emitStoreArgs(MethodVisitor mv, int pos) {
        int i = pos + 1;
        // Only loads slot 3 with ALOAD, one instruction, so the result is pos + 1.
        mv.visitVarInsn(25, 3);
        return i;
    }

    @Override
    public final int emitLevelCall(MethodVisitor mv, int pos) {
        int i = pos + 1;
        // Pops the top reference into slot 4 with ASTORE, replacing the value emitLoadArgs reads.
        mv.visitVarInsn(58, 4);
        return i;
    }
}
