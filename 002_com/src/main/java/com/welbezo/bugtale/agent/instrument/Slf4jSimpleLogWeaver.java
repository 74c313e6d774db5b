package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class Slf4jSimpleLogWeaver extends AbstractLogWeaver implements LogCallEmitter {

	public Slf4jSimpleLogWeaver(final int i) {
		super(9);
	}

	@Override
	protected final LogCallEmitter createDelegate() {
		return new Slf4jSimpleLogDelegate(this);
	}

	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/slf4j/impl/SimpleLogger", "log(ILjava/lang/String;Ljava/lang/Throwable;)V");
	}

	// Skips to the label when the level is below WARN
	@Override
	public final int emitBranch(final MethodVisitor visitor, final int i, final Label label) {
		int k = i + 1;
		visitor.visitVarInsn(ILOAD, 1);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "org/slf4j/spi/LocationAwareLogger", "WARN_INT", "I");
		k++;
		visitor.visitJumpInsn(IF_ICMPLT, label);
		return k;
	}

	@Override
	public final int emitPriority(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 2);
		return k;
	}

	@Override
	public final int emitLevelValue(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ILOAD, 1);
		return k;
	}

	@Override
	public final int emitThrowable(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 3);
		return k;
	}

	@Override
	public final int emitMarker(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ASTORE, 2);
		return k;
	}

}
