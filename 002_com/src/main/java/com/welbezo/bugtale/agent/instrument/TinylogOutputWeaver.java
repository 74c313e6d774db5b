package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;
import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class TinylogOutputWeaver extends AbstractLogWeaver implements LogCallEmitter {

	public TinylogOutputWeaver(final int i) {
		super(10);
	}

	@Override
	protected final LogCallEmitter createDelegate() {
		return new TinylogOutputDelegate(this);
	}

	@Override
	protected final Map buildMap() {
		return singletonMapOf("org/pmw/tinylog/Logger", "output(Lorg/pmw/tinylog/Configuration;ILorg/pmw/tinylog/Level;Ljava/lang/Throwable;Ljava/lang/Object;[Ljava/lang/Object;)V");
	}

	// Only ERROR and WARNING fall through; any other level skips to the label
	@Override
	public final int emitBranch(final MethodVisitor visitor, final int i, final Label label) {
		int k = i + 1;
		final Label label2 = new Label();
		visitor.visitVarInsn(ALOAD, 2);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "org/pmw/tinylog/Level", "ERROR", "Lorg/pmw/tinylog/Level;");
		k++;
		visitor.visitJumpInsn(IF_ACMPEQ, label2);
		k++;
		visitor.visitVarInsn(ALOAD, 2);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "org/pmw/tinylog/Level", "WARNING", "Lorg/pmw/tinylog/Level;");
		k++;
		visitor.visitJumpInsn(IF_ACMPNE, label);
		visitor.visitLabel(label2);
		return k;
	}

	@Override
	public final int emitPriority(final MethodVisitor visitor, final int i) {
		int k = i + 1;
		visitor.visitVarInsn(ALOAD, 4);
		return k;
	}

	// Pushes 3 for WARNING and 4 otherwise
	@Override
	public final int emitLevelValue(final MethodVisitor visitor, final int i) {
		int k = i + 1;
	    final Label label = new Label();
	    final Label label2 = new Label();
		visitor.visitVarInsn(ALOAD, 2);
		k++;
		visitor.visitFieldInsn(GETSTATIC, "org/pmw/tinylog/Level", "WARNING", "Lorg/pmw/tinylog/Level;");
		k++;
		visitor.visitJumpInsn(IF_ACMPEQ, label);
		k++;
		ASMUtil.visitIntConst(visitor, 4);
		k++;
		visitor.visitJumpInsn(GOTO, label2);
		visitor.visitLabel(label);
		k++;
		ASMUtil.visitIntConst(visitor, 3);
		visitor.visitLabel(label2);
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
		visitor.visitVarInsn(ASTORE, 4);
		return k;
	}

}
