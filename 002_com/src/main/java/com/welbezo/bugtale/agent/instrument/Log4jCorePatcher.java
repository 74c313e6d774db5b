package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public class Log4jCorePatcher extends AbstractLogWeaver {

    private final Log4jMessageStrategy simpleMessageStrategy = new Log4jMessageStrategy(this);
    private final Log4jLogStrategy logStrategy = new Log4jLogStrategy(this);

    private static final String[] MESSAGE_CLASSES = {
            "org/apache/logging/log4j/message/SimpleMessage",
            "org/apache/logging/log4j/message/FormattedMessage",
            "org/apache/logging/log4j/message/MessageFormatMessage",
            "org/apache/logging/log4j/message/ParameterizedMessage",
            "org/apache/logging/log4j/message/StringFormattedMessage",
            "org/apache/logging/log4j/message/ReusableSimpleMessage",
            "org/apache/logging/log4j/message/ObjectMessage"
    };

    public Log4jCorePatcher(int modeFlag) {
        super(modeFlag);
    }

    @Override
    protected Map buildMap() {
        return mapOf(null, "org/apache/logging/log4j/core/Logger",
                "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
                "log(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final LogCallEmitter createDelegate() {
        return null;
    }

    @Override
    public final MethodContext createVisitor(MethodContext ctx) {
        String methodName = ctx.getMethodName();
        if ("logMessage".equals(methodName)) {
            if ("(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
                    .equals(ctx.getDescriptor())) {
                return ctx.withBodyVisitor(
                        new TryCatchMethodVisitor(ctx.withEntryInstrumenter(simpleMessageStrategy).withSlot(2)));
            }
        } else if ("log".equals(methodName)
                && "(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V"
                .equals(ctx.getDescriptor())) {
            return ctx.withBodyVisitor(
                    new TryCatchMethodVisitor(ctx.withEntryInstrumenter(logStrategy).withSlot(2)));
        }
        return null;
    }

    public static int emitWarnCheck(MethodVisitor visitor, int pos, Label label, int slot) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, slot);
        next++;
        visitor.visitJumpInsn(198, label);
        next++;
        visitor.visitVarInsn(25, slot);
        next++;
        visitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
        next++;
        visitor.visitFieldInsn(178, "org/apache/logging/log4j/Level", "WARN", "Lorg/apache/logging/log4j/Level;");
        next++;
        visitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
        next++;
        visitor.visitJumpInsn(163, label);
        return next;
    }

    public static int emitLoadVar(MethodVisitor visitor, int pos, int slot) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, slot);
        return next;
    }

    public static int emitLevelIntCall(MethodVisitor visitor, int pos, int slot) {
        int next = pos;
        next++;
        visitor.visitVarInsn(25, slot);
        next++;
        visitor.visitMethodInsn(182, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
        return next;
    }

    public static int emitGetFormat(MethodVisitor visitor, int pos, int slot) {
        int next = pos;
        Label end = new Label();
        next++;
        visitor.visitVarInsn(25, slot);
        next++;
        visitor.visitInsn(89);
        next++;
        visitor.visitJumpInsn(198, end);
        next++;
        visitor.visitMethodInsn(185, "org/apache/logging/log4j/message/Message", "getFormat",
                "()Ljava/lang/String;", true);
        visitor.visitLabel(end);
        return next;
    }

    // Compares the message's runtime class name with each known message class;
    // a null or unmatched message pops the top stack value instead.
    public final int emitMessageTypeSwitch(MethodVisitor visitor, int pos, int slot) {
        int next = pos;
        Label done = new Label();
        Label isNull = new Label();
        next++;
        visitor.visitVarInsn(25, slot);
        next++;
        visitor.visitJumpInsn(198, isNull);

        String[] messageClasses = MESSAGE_CLASSES;
        for (int index = 0; index < 7; index++) {
            String className = messageClasses[index];
            Label nextClass = new Label();
            next++;
            visitor.visitLdcInsn(className.replaceAll("/", "."));
            next++;
            visitor.visitVarInsn(25, slot);
            next++;
            visitor.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            next++;
            visitor.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            next++;
            visitor.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
            next++;
            visitor.visitJumpInsn(153, nextClass);
            next++;
            visitor.visitVarInsn(25, slot);
            next++;
            visitor.visitTypeInsn(192, className);
            next = emitMessageFieldLoad(visitor, next, className);
            next++;
            visitor.visitJumpInsn(167, done);
            visitor.visitLabel(nextClass);
        }

        visitor.visitLabel(isNull);
        next++;
        visitor.visitInsn(87);
        visitor.visitLabel(done);
        return next;
    }

    private static int emitMessageFieldLoad(MethodVisitor visitor, int pos, String className) {
        int next = pos;
        String desc = "Ljava/lang/String;";
        String fieldName;
        if ("org/apache/logging/log4j/message/SimpleMessage".equals(className)) {
            fieldName = "message";
        } else if ("org/apache/logging/log4j/message/ReusableSimpleMessage".equals(className)) {
            fieldName = "charSequence";
            desc = "Ljava/lang/CharSequence;";
        } else if ("org/apache/logging/log4j/message/ObjectMessage".equals(className)) {
            fieldName = "objectString";
        } else {
            fieldName = "messagePattern";
        }
        next++;
        visitor.visitLdcInsn(fieldName);
        next++;
        visitor.visitLdcInsn(desc);
        next++;
        visitor.visitMethodInsn(184, Type.getInternalName(XH.class), "cpf",
                "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
        return next;
    }
}
