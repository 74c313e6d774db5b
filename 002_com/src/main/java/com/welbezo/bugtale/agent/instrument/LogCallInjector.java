package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.core.XLLC;
import com.welbezo.bugtale.agent.core.bridge.CH;
import com.welbezo.bugtale.agent.core.context.CRI;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class LogCallInjector extends MethodProvider {
	private final int levelIndex;
	private final LogCallEmitter emitter;
	private volatile int maxMessageCount;

	protected LogCallInjector(int levelIndex) {
		this.levelIndex = levelIndex;
		this.emitter = createEmitter();
	}

	protected abstract LogCallEmitter createEmitter();

	@Override
	public final MethodContext createVisitor(MethodContext context) {

		if (emitter == null) {
			return null;
		}
		
		maxMessageCount = -1;

		Object extra;
		
		if ((extra = context.getExtra()) instanceof CRI) {

			CRI config;
			
			if ((config = (CRI) extra).getMaxMessageCount() > 0) {
				maxMessageCount = config.getMaxMessageCount();
			}
			
			XLLC.icmll(config.getMinLogLevel());
		}
		
		context = context.withBodyVisitor(
				new TryCatchMethodVisitor(
						context.withEntryInstrumenter(emitter).withSlot(10)));

		return context;
	}

	protected final int emitLogCall(MethodVisitor mv, int pos, LogCallEmitter emitter) {

		final int startPos = pos;

		Label label = new Label();

		pos = emitLevelCheck(mv,
				ProbeCodegen.emitCompareJump(mv,
						ProbeCodegen.emitEnterProbe(mv, startPos, ContextField.CerebroCallsCount),
						label, ContextField.CerebroCallsCount),
				label, emitter);

		mv.visitLabel(label);

		return pos;
	}

	private int emitLevelCheck(MethodVisitor mv, int pos, Label label, LogCallEmitter emitter) {

		ASMUtil.visitIntConst(mv, levelIndex);
		pos++;

		pos = emitter.emitLevelValue(mv, pos);
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME, "sl", "(II)Z", false);
		pos++;
		
		// skip the capture when XLLC.sl returns false
		mv.visitJumpInsn(Opcodes.IFEQ, label);

		pos++;

		pos = emitInvokeTail(mv, pos, emitter);

		return pos;
	}

	private int emitInvokeTail(MethodVisitor mv, int pos, LogCallEmitter emitter) {
		return invokeHelper(mv, emitter.emitCall(mv, emitLevelConsts(mv, pos)));
	}

	private int emitLevelConsts(MethodVisitor mv, int pos) {

		ASMUtil.visitIntConst(mv, maxMessageCount);
		pos++;

		ASMUtil.visitIntConst(mv, levelIndex);
		pos++;

		return pos;
	}

	protected static int pushCallsCount(MethodVisitor mv, int pos) {
		return ProbeCodegen.emitExitProbe(mv, pos, ContextField.CerebroCallsCount);
	}

	protected static int pushNull(MethodVisitor mv, int pos) {
		mv.visitInsn(Opcodes.ACONST_NULL);
		return pos + 1;
	}

	protected final int pushNulls(MethodVisitor mv, int count, int pos) {

		for (int i = 0; (i < count); ++i) {
			pos = pushNull(mv, pos);
		}

		return pos;
	}

	protected static int loadLocal(MethodVisitor mv, int local, int pos) {
		mv.visitVarInsn(Opcodes.ALOAD, local);
		return pos + 1;
	}

	protected static int boxInt(MethodVisitor mv, int value, int pos) {

		ASMUtil.visitIntConst(mv, value);
		pos++;

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer",
				"valueOf", "(I)Ljava/lang/Integer;",
				false);

		pos++;

		return pos;
	}

	protected static int boxCurrentTime(MethodVisitor mv, int pos) {

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
		pos++;

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
		pos++;

		return pos;
	}

	protected final int emitBoolArg(MethodVisitor mv, int local, boolean fallback, int pos) {
		
		if (fallback) {
			mv.visitVarInsn(Opcodes.ALOAD, 5);
			pos++;
			
		} else {
			pos = pushNull(mv, pos);
		}
		
		return pos;
	}

	private static int invokeHelper(MethodVisitor mv, int pos) {

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CH.class), "l",
				CH.L_METHOD_DESC, false);

		pos++;

		return pos;
	}
	
}
