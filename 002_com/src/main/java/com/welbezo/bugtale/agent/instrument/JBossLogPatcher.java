package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public final class JBossLogPatcher extends AbstractLogWeaver implements LogCallEmitter {

    public JBossLogPatcher(int modeFlag) {
        super(4);
    }

    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/jboss/logmanager/Logger",
                "logRaw(Lorg/jboss/logmanager/ExtLogRecord;)V");
    }

    @Override
    protected final LogCallEmitter createDelegate() {
        return new JBossRecordStrategy(this);
    }

    @Override
    public final int emitBranch(MethodVisitor visitor, int pos, Label label) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
        next++;
        visitor.visitJumpInsn(198, label);
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
        next++;
        visitor.visitMethodInsn(182, "java/util/logging/Level", "intValue", "()I", false);
        next++;
        visitor.visitFieldInsn(178, "org/jboss/logmanager/Level", "WARN", "Lorg/jboss/logmanager/Level;");
        next++;
        visitor.visitMethodInsn(182, "org/jboss/logmanager/Level", "intValue", "()I", false);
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
        visitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getMessage", "()Ljava/lang/String;", false);
        return next;
    }

    @Override
    public final int emitLevelValue(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getLevel", "()Ljava/util/logging/Level;", false);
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
        visitor.visitMethodInsn(182, "org/jboss/logmanager/ExtLogRecord", "getThrown", "()Ljava/lang/Throwable;", false);
        return next;
    }

    @Override
    public final int emitMarker(MethodVisitor visitor, int pos) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, 1);
        next++;
        visitor.visitLdcInsn("message");
        next++;
        visitor.visitLdcInsn("Ljava/lang/String;");
        next++;
        visitor.visitMethodInsn(184, Type.getInternalName(XH.class), "cpf",
                "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
        return next;
    }
}
