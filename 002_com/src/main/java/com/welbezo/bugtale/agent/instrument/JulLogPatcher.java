package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class JulLogPatcher extends AbstractLogWeaver implements LogCallEmitter {

    public JulLogPatcher(int modeFlag) {
        super(5);
    }

    @Override
    protected final Map buildMap() {
        return singletonMapOf("java/util/logging/Logger",
                "log(Ljava/util/logging/LogRecord;)V");
    }

    @Override
    protected final LogCallEmitter createDelegate() {
        return new JulRecordStrategy(this);
    }

    @Override
    public final int emitBranch(MethodVisitor visitor, int pos, Label label) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
        next++;
        visitor.visitJumpInsn(198, label);
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
        next++;
        visitor.visitFieldInsn(178, "java/util/logging/Level", "WARNING", "Ljava/util/logging/Level;");
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
        next++;
        visitor.visitJumpInsn(161, label);
        return next;
    }

    @Override
    public final int emitPriority(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getMessage", "()Ljava/lang/String;", false);
        return next;
    }

    @Override
    public final int emitLevelValue(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
        return next;
    }

    @Override
    public final int emitThrowable(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
        return next;
    }

    @Override
    public final int emitMarker(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitInsn(95);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/LogRecord", "setMessage", "(Ljava/lang/String;)V", false);
        return next;
    }
}
