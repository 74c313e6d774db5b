package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;
import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.core.XLLC;
import com.welbezo.bugtale.agent.core.bridge.LFH;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.config.TinyKeyManager;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.XMH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class AbstractLogWeaver extends MethodProvider {

	private final int levelCode;
	private final LogCallEmitter delegate;

	protected AbstractLogWeaver(final int levelCode) {
		this.levelCode = levelCode;
		this.delegate = createDelegate();
	}

	protected abstract LogCallEmitter createDelegate();

	@Override
	public MethodContext createVisitor(MethodContext ctx) {
		if (delegate == null) {
			return null;
		}
		return ctx.withBodyVisitor(new TryCatchMethodVisitor(ctx.withEntryInstrumenter(delegate).withSlot(2)));
	}

	protected final int weaveCallSite(final MethodVisitor visitor, final int i, final LogCallEmitter emitter) {
		int offset = i;
		final Label label = new Label();
		final int afterProbe = ProbeCodegen.emitCompareJump(visitor, ProbeCodegen.emitExitProbe(visitor, offset, ContextField.XmenCallsCount), label, ContextField.XmenCallsCount);
		final int afterBranch = emitter.emitBranch(visitor, afterProbe, label);
		final int result = weaveLogDecision(visitor, afterBranch, emitter, label);
		visitor.visitLabel(label);
		return result;
	}

	protected final int weaveLogDecision(final MethodVisitor visitor, final int i, final LogCallEmitter emitter, final Label label) {
		int count = i;
		final Label label2 = new Label();
		// Ask the hook whether this call is log-faced; otherwise jump to the callback path
		final int skipOpcode;
		if (!TT.c.useThrowableHook) {
			count += 1;
			visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(LFH.class), "h", "()Z", false);
			skipOpcode = IFEQ;
		} else {
			count += ProbeCodegen.emitCurrentThread(visitor);
			count = emitter.emitThrowable(visitor, count);
			count += 1;
			if (TT.c.useAlternateHook) {
				visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(XMH.class), "hL", "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z", false);
			} else {
				visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(XMH.class), "h", "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z", false);
			}
			skipOpcode = IFNE;
		}
		count += 1;
		visitor.visitJumpInsn(skipOpcode, label2);
		if (super.computeFrames) {
			count += ProbeCodegen.emitCurrentThread(visitor);
			count += ProbeCodegen.emitGetThreadField(visitor, ContextField.LogFaceId);
			count = ProbeCodegen.emitPrintInt(visitor, count, "Decided to LogFace for ");
			count += 1;
			visitor.visitInsn(POP);
		}
		count = emitter.emitPriority(visitor, count);
		if (!TT.c.useThrowableHook) {
			count += 1;
			visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(LFH.class), "atl", "(Ljava/lang/Object;)Ljava/lang/String;", false);
		} else {
			count = emitter.emitThrowable(visitor, count);
			count += 1;
			visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(TinyKeyManager.class), "atl", "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;", false);
		}
		// A non-null result replaces the message; null leaves it untouched
		final Label label3 = new Label();
		count += 1;
		visitor.visitInsn(DUP);
		count += 1;
		visitor.visitJumpInsn(IFNULL, label3);
		count = emitter.emitMarker(visitor, count);
		count += 1;
		visitor.visitJumpInsn(GOTO, label);
		visitor.visitLabel(label3);
		count += 1;
		visitor.visitInsn(POP);
		count += 1;
		visitor.visitJumpInsn(GOTO, label);
		visitor.visitLabel(label2);
		if (super.computeFrames) {
			count += ProbeCodegen.emitCurrentThread(visitor);
			count += ProbeCodegen.emitGetThreadField(visitor, ContextField.LogFaceId);
			count = ProbeCodegen.emitPrintInt(visitor, count, "Not loggfacing for ");
			count += 1;
			visitor.visitInsn(POP);
		}
		count = emitter.emitPriority(visitor, count);
		count = computeLevelCode(visitor, count, emitter);
		count = emitter.emitThrowable(visitor, count);
		count += 1;
		visitor.visitMethodInsn(INVOKESTATIC, Type.getInternalName(XH.class), "h", "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/String;", false);
		count += 1;
		visitor.visitInsn(DUP);
		final Label label4 = new Label();
		count += 1;
		visitor.visitJumpInsn(IFNULL, label4);
		count = emitter.emitMarker(visitor, count);
		count += 1;
		visitor.visitJumpInsn(GOTO, label);
		visitor.visitLabel(label4);
		count += 1;
		visitor.visitInsn(POP);
		return count;
	}

	protected static int loadCallsCount(final MethodVisitor visitor, final int i) {
		return ProbeCodegen.emitEnterProbe(visitor, i, ContextField.XmenCallsCount);
	}

	private int computeLevelCode(final MethodVisitor visitor, int i, final LogCallEmitter emitter) {
		i += 1;
		ASMUtil.visitIntConst(visitor, this.levelCode);
		i = emitter.emitLevelValue(visitor, i);
		i += 1;
		visitor.visitMethodInsn(INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME, "c", "(II)I", false);
		return i;
	}

}
