/*
 * Injects parallax checks right after each RuntimeHooks.fs call in a method: one for the normal
 * field set and one for the debug set. Each check reads the per-thread depth, id and threshold,
 * and calls PRLXH.hn when the helpers' branches allow, then resets the id.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ParallaxMethodInjector extends MarkerMethodVisitor
{
	public ParallaxMethodInjector(MethodVisitor visitor)
	{
		super(visitor);
	}

	@Override
	public final void onMarkerCall()
	{
		emitParallaxCheck(false);
		emitParallaxCheck(true);
	}

	private void emitParallaxCheck(boolean debug)
	{
		Label endLabel = new Label();

		// The debug check is also skipped while the normal depth counter is non-zero.
		if (debug)
		{
			InsnHelper.emitCurrentThread(this.mv);
			InsnHelper.emitGetField(this.mv, RuntimeField.ParallaxDepthCounter);
			this.mv.visitJumpInsn(Opcodes.IFNE, endLabel);
		}

		InsnHelper.emitCurrentThread(this.mv);
		InsnHelper.emitGetField(this.mv, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, debug));
		// This code never changes the depth; a depth of zero or below skips the check.
		this.mv.visitJumpInsn(Opcodes.IFLE, endLabel);

		InsnHelper.emitIdZeroBranch(this.mv, endLabel, debug);

		Label fullCheckLabel = new Label();

		InsnHelper.emitThresholdBranch(this.mv, fullCheckLabel, debug);

		InsnHelper.emitCurrentThread(this.mv);
		InsnHelper.emitGetField(this.mv, InsnHelper.selectField(RuntimeField.ParallaxThreshold, debug));
		InsnHelper.emitCurrentThread(this.mv);
		InsnHelper.emitGetField(this.mv, InsnHelper.selectField(RuntimeField.ParallaxId, debug));

		this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(PRLXH.class), "hn", "(JJJ)Ljava/lang/String;", false);

		this.mv.visitInsn(Opcodes.POP);

		// Only the reporting path resets the id; the threshold-branch path skips this.
		InsnHelper.emitResetId(this.mv, debug);

		this.mv.visitJumpInsn(Opcodes.GOTO, endLabel);

		this.mv.visitLabel(fullCheckLabel);

		this.mv.visitInsn(Opcodes.POP2);

		this.mv.visitLabel(endLabel);
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals)
	{
		// hn takes three longs, which is six stack slots, so the max stack is raised to at least
		// 6.
		maxStack = Math.max(maxStack, 6);

		super.visitMaxs(maxStack, maxLocals);
	}
}
