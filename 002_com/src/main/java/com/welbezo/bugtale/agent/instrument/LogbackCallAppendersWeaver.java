package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public final class LogbackCallAppendersWeaver extends AbstractLogWeaver implements LogCallEmitter {

	public LogbackCallAppendersWeaver(final int i) {
		super(8);
	}

	@Override
	protected final LogCallEmitter createDelegate() {
		return new LogbackCallAppendersDelegate(this);
	}

	@Override
	protected final Map buildMap() {
		return singletonMapOf("ch/qos/logback/classic/Logger", "callAppenders(Lch/qos/logback/classic/spi/ILoggingEvent;)V");
	}

	// Skips to the label unless the event level is set and at least WARN
	@Override
	public final int emitBranch(final MethodVisitor visitor, final int i, final Label label) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getLevel", "()Lch/qos/logback/classic/Level;", true);
		k++;
		visitor.visitJumpInsn(IFNULL, label);
		k++;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getLevel", "()Lch/qos/logback/classic/Level;", true);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "ch/qos/logback/classic/Level", "WARN", "Lch/qos/logback/classic/Level;");
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "ch/qos/logback/classic/Level", "isGreaterOrEqual", "(Lch/qos/logback/classic/Level;)Z", false);
		k++;
		visitor.visitJumpInsn(IFEQ, label);
		return k;
	}

	// Pushes the wrapped throwable, or null when the proxy is not a ThrowableProxy
	@Override
	public final int emitThrowable(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		final Label label = new Label();
	    final Label label2 = new Label();
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getThrowableProxy", "()Lch/qos/logback/classic/spi/IThrowableProxy;", true);
		k++;
		visitor.visitTypeInsn(INSTANCEOF, "ch/qos/logback/classic/spi/ThrowableProxy");
		k++;
		visitor.visitJumpInsn(IFEQ, label2);
		k++;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getThrowableProxy", "()Lch/qos/logback/classic/spi/IThrowableProxy;", true);
		k++;
		visitor.visitTypeInsn(CHECKCAST, "ch/qos/logback/classic/spi/ThrowableProxy");
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "ch/qos/logback/classic/spi/ThrowableProxy", "getThrowable", "()Ljava/lang/Throwable;", false);
		k++;
		visitor.visitJumpInsn(GOTO, label);
		visitor.visitLabel(label2);
		k++;
		visitor.visitInsn(ACONST_NULL);
		visitor.visitLabel(label);
		return k;
	}

	@Override
	public final int emitLevelValue(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getLevel", "()Lch/qos/logback/classic/Level;", true);
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "ch/qos/logback/classic/Level", "toInt", "()I", false);
		return k;
	}

	@Override
	public final int emitPriority(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitMethodInsn(INVOKEINTERFACE, "ch/qos/logback/classic/spi/ILoggingEvent", "getFormattedMessage", "()Ljava/lang/String;", true);
		return k;
	}

	// Writes the new message into the event's formattedMessage field, or drops it for other event types
	@Override
	public final int emitMarker(final MethodVisitor visitor, final int i) {
		int k = i + 1;
	    final Label label = new Label();
	    final Label label2 = new Label();
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitTypeInsn(INSTANCEOF, "ch/qos/logback/classic/spi/LoggingEvent");
		k++;
		visitor.visitJumpInsn(IFEQ, label2);
		k++;
		visitor.visitVarInsn(ALOAD, 1);
		k++;
		visitor.visitLdcInsn("formattedMessage");
		k++;
		visitor.visitLdcInsn("Ljava/lang/String;");
		k++;
		visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(XH.class), "cpf", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
		k++;
		visitor.visitJumpInsn(GOTO, label);
		visitor.visitLabel(label2);
		k++;
		visitor.visitInsn(POP);
		visitor.visitLabel(label);
		return k;
	}

}
