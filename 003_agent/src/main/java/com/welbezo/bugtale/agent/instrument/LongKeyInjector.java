/*
 * Measures a method's run time in milliseconds. emitProbe stores the start time at entry. emitExit
 * subtracts that start time and passes the elapsed time and the key to CRH.h once the elapsed time
 * reaches the key.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.CRH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class LongKeyInjector implements CodeEmitter {
	private final long key;
	private final int slot;

	public LongKeyInjector(long key, int slot) {
		this.key = key;
		// The slot is shifted one past the given index, and a long takes two slots. Index 4
		// therefore puts the start time in slots 5 and 6 and the elapsed time in 7 and 8.
		this.slot = slot + 1;
	}

	// Stores the current time in the local slot.
	@Override
	public final int emitProbe(int maxStack, MethodVisitor mv, String className, String methodName) {
		int maxStackNew = maxStack + InsnHelper.emitCurrentTimeMillis(mv);
		++maxStackNew;
		// LSTORE saves the long pushed by emitCurrentTimeMillis.
		mv.visitVarInsn(55, this.slot);
		return maxStackNew;
	}

	// Computes the time elapsed since the stored start and reports it when it exceeds the key value.
	@Override
	public final int emitExit(int maxStack, MethodVisitor mv, boolean staticMethod) {
		int maxStackNew = maxStack;
		int elapsedSlot = this.slot + 2;
		maxStackNew += InsnHelper.emitCurrentTimeMillis(mv);
		++maxStackNew;
		mv.visitVarInsn(22, this.slot);
		++maxStackNew;
		// LSUB leaves the current time minus the stored start.
		mv.visitInsn(101);
		++maxStackNew;
		mv.visitVarInsn(55, elapsedSlot);
		Label endLabel = new Label();
		++maxStackNew;
		mv.visitVarInsn(22, elapsedSlot);
		++maxStackNew;
		mv.visitLdcInsn(this.key);
		++maxStackNew;
		// LCMP followed by IFLT skips the call when the elapsed time is below the key: with key
		// 100, 99 skips and 100 calls.
		mv.visitInsn(148);
		++maxStackNew;
		mv.visitJumpInsn(155, endLabel);
		++maxStackNew;
		mv.visitVarInsn(22, elapsedSlot);
		++maxStackNew;
		mv.visitLdcInsn(this.key);
		++maxStackNew;
		mv.visitMethodInsn(184, Type.getInternalName(CRH.class), "h",
				"(JJ)Ljava/lang/String;", false);
		++maxStackNew;
		// Popping the returned String means the emitted exit code leaves the operand stack as it
		// found it.
		mv.visitInsn(87);
		mv.visitLabel(endLabel);
		return maxStackNew;
	}
}
