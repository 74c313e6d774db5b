/*
 * Emits per-thread parallax tracking code. emitThresholdCheck raises a per-thread depth counter
 * and emitCheck lowers it, so a matched pair loads thresholds and reports only at the outermost
 * level. InsnHelper.selectField picks the debug or normal variant of each field, which keeps two
 * separate sets of state. Both methods return a running size that grows by one for each raw
 * instruction emitted here, plus whatever each helper reports.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.a.p.PANCC;
import com.welbezo.bugtale.agent.a.p.ParallaxThresholds;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ParallaxBytecodeEmitter
{
	private static final String THRESHOLDS_OWNER = Type.getInternalName(ParallaxThresholds.class);

	public static int emitThresholdCheck(MethodVisitor mv, int size, boolean debug, int poolIndex, String owner, String name, String descriptor)
	{
		// Pool indexes outside 0..999 emit nothing, not even the depth increment.
		if (poolIndex > 999)
		{
			return size;
		}

		if (poolIndex < 0)
		{
			return size;
		}

		PANCC.a(owner, name, descriptor, poolIndex);

		Label endLabel = new Label();

		size += InsnHelper.emitCurrentThread(mv);
		// At depth zero the code copies pIC<n> and pTC<n> into the thread only when both are
		// positive; for pool index 3 these are pIC3 and pTC3.
		size += InsnHelper.emitGetField(mv, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, debug));

		size++;
		mv.visitJumpInsn(Opcodes.IFNE, endLabel);

		size += InsnHelper.emitCurrentThread(mv);

		Label icLabel = new Label();

		size = emitCounterLoad(mv, size, THRESHOLDS_OWNER, new StringBuilder().append("pIC").append(poolIndex).toString(), icLabel);

		size += InsnHelper.emitCurrentThread(mv);

		Label tcLabel = new Label();

		size = emitCounterLoad(mv, size, THRESHOLDS_OWNER, new StringBuilder().append("pTC").append(poolIndex).toString(), tcLabel);

		// The stack here is thread, pIC, thread, pTC, so the first store sets the threshold from
		// pTC and the second sets the id from pIC.
		size += InsnHelper.emitPutField(mv, InsnHelper.selectField(RuntimeField.ParallaxThreshold, debug));
		size += InsnHelper.emitPutField(mv, InsnHelper.selectField(RuntimeField.ParallaxId, debug));
		size += InsnHelper.emitCurrentThread(mv);
		size += InsnHelper.emitCurrentTimeMillis(mv);
		size += InsnHelper.emitPutField(mv, InsnHelper.selectField(RuntimeField.ParallaxStartTime, debug));
		size++;
		mv.visitJumpInsn(Opcodes.GOTO, endLabel);

		// Cleanup at tcLabel falls through into icLabel, so every path reaches endLabel with an
		// empty stack.
		mv.visitLabel(tcLabel);

		size++;
		mv.visitInsn(Opcodes.POP2);

		size++;
		mv.visitInsn(Opcodes.POP);

		mv.visitLabel(icLabel);

		size++;
		mv.visitInsn(Opcodes.POP2);

		size++;
		mv.visitInsn(Opcodes.POP);

		mv.visitLabel(endLabel);

		size = emitDepthIncrement(mv, size, true, debug);

		return size;
	}

	/**
	 * Decrements first, so only the outermost exit goes on to the check: with two nested calls,
	 * the inner exit leaves depth 1 and skips, and the outer exit reaches 0.
	 */
	public static int emitCheck(MethodVisitor mv, int size, boolean debug)
	{
		size = emitDepthIncrement(mv, size, false, debug);

		Label endLabel = new Label();
		Label endLabel2 = new Label();

		size += InsnHelper.emitCurrentThread(mv);
		size += InsnHelper.emitGetField(mv, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, debug));

		size++;
		mv.visitJumpInsn(Opcodes.IFNE, endLabel);

		size += InsnHelper.emitIdZeroBranch(mv, endLabel2, debug);

		Label fullCheckLabel = new Label();

		// emitThresholdBranch is expected to leave one long on the stack. The jump target drops it
		// with POP2, and the fall-through passes it as the first of PRLXH.hr's three long
		// arguments.
		size += InsnHelper.emitThresholdBranch(mv, fullCheckLabel, debug);

		size += InsnHelper.emitCurrentThread(mv);
		size += InsnHelper.emitGetField(mv, InsnHelper.selectField(RuntimeField.ParallaxThreshold, debug));

		size += InsnHelper.emitCurrentThread(mv);
		size += InsnHelper.emitGetField(mv, InsnHelper.selectField(RuntimeField.ParallaxId, debug));

		size++;
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(PRLXH.class), "hr", "(JJJ)Ljava/lang/String;", false);

		size++;
		mv.visitInsn(Opcodes.POP);

		size++;
		mv.visitJumpInsn(Opcodes.GOTO, endLabel2);

		mv.visitLabel(fullCheckLabel);

		size++;
		mv.visitInsn(Opcodes.POP2);

		mv.visitLabel(endLabel2);

		size += InsnHelper.emitResetId(mv, debug);

		if (!debug)
		{
			// Adds the time spent in the finished call to the weak start time while a weak section is open
			InsnHelper.emitCurrentThread(mv);
			InsnHelper.emitGetField(mv, RuntimeField.WeakParallaxDepthCounter);
			// The raw opcodes here are IFEQ, DUP, LADD and LSUB; for weak start 1000, start 5000
			// and now 5200, the stored weak start becomes 1200.
			mv.visitJumpInsn(153, endLabel);

			InsnHelper.emitCurrentThread(mv);

			mv.visitInsn(89);

			InsnHelper.emitGetField(mv, RuntimeField.WeakParallaxStartTime);
			InsnHelper.emitCurrentTimeMillis(mv);
			mv.visitInsn(97);
			InsnHelper.emitCurrentThread(mv);
			InsnHelper.emitGetField(mv, RuntimeField.ParallaxStartTime);
			mv.visitInsn(101);
			InsnHelper.emitPutField(mv, RuntimeField.WeakParallaxStartTime);

			size += 12;
		}

		mv.visitLabel(endLabel);

		return size;
	}

	/**
	 * DUP lets one thread reference serve both the read and the write of the counter.
	 */
	private static int emitDepthIncrement(MethodVisitor mv, int size, boolean strong, boolean debug)
	{
		size += InsnHelper.emitCurrentThread(mv);

		size++;
		mv.visitInsn(Opcodes.DUP);

		size += InsnHelper.emitGetField(mv, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, debug));

		size++;
		ASMUtil.visitIntConst(mv, 1);

		size++;
		if (strong)
		{
			mv.visitInsn(Opcodes.IADD);
		}
		else
		{
			mv.visitInsn(Opcodes.ISUB);
		}

		size += InsnHelper.emitPutField(mv, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, debug));

		return size;
	}

	/**
	 * Leaves the static long on the stack and jumps when it is zero or negative, so on both paths
	 * the caller still holds the value.
	 */
	private static int emitCounterLoad(MethodVisitor mv, int size, String owner, String field, Label label)
	{
		size++;
		mv.visitFieldInsn(Opcodes.GETSTATIC, owner, field, "J");

		size++;
		mv.visitInsn(Opcodes.DUP2);

		size++;
		mv.visitInsn(Opcodes.LCONST_0);

		size++;
		mv.visitInsn(Opcodes.LCMP);

		size++;
		mv.visitJumpInsn(Opcodes.IFLE, label);

		return size;
	}
}
