package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class Log4jForcedLogWeaver extends AbstractLogWeaver implements LogCallEmitter {

	public Log4jForcedLogWeaver(final int i) {
		super(7);
	}

	@Override
	protected final LogCallEmitter createDelegate() {
		return new Log4jForcedLogDelegate(this);
	}

	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/apache/log4j/Category", "forcedLog(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V");
	}

	// Skips to the label unless the priority is set and at least WARN
	@Override
	public final int emitBranch(final MethodVisitor visitor, final int i, final Label label) {
		int k = i + 1;
		visitor.visitVarInsn(25, 2);
		k++;
		visitor.visitJumpInsn(IFNULL, label);
		k++;
		visitor.visitVarInsn(25, 2);
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "org/apache/log4j/Level", "WARN", "Lorg/apache/log4j/Level;");
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "org/apache/log4j/Level", "toInt", "()I", false);
		k++;
		visitor.visitJumpInsn(IF_ICMPLT, label);
		return k;
	}

	@Override
	public final int emitPriority(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 3);
		return k;
	}

	@Override
	public final int emitLevelValue(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 2);
		k++;
		visitor.visitMethodInsn(INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
		return k;
	}

	@Override
	public final int emitThrowable(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 4);
		return k;
	}

	@Override
	public final int emitMarker(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ASTORE, 3);
		return k;
	}

}
