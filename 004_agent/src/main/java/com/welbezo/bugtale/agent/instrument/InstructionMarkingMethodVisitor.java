package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * MethodVisitor that precedes every instruction with a visitPreInsn call,
 * if one hasn't already been emitted for that instruction.
 */
public final class InstructionMarkingMethodVisitor extends MethodVisitor {

	private boolean preInsnSeen = false;

	public InstructionMarkingMethodVisitor(MethodVisitor mv) {
		super(458752, mv);
	}

	@Override
	public final void visitPreInsn(int opcode, int offset) {
		super.visitPreInsn(opcode, offset);
		this.preInsnSeen = true;
	}

	@Override
	public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
		markInstruction(opcode);
		super.visitFieldInsn(opcode, owner, name, desc);
	}

	@Override
	public final void visitIincInsn(int var, int increment) {
		markInstruction(132);
		super.visitIincInsn(var, increment);
	}

	@Override
	public final void visitInsn(int opcode) {
		markInstruction(opcode);
		super.visitInsn(opcode);
	}

	@Override
	public final void visitIntInsn(int opcode, int operand) {
		markInstruction(opcode);
		super.visitIntInsn(opcode, operand);
	}

	@Override
	public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		markInstruction(186);
		super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
	}

	@Override
	public final void visitJumpInsn(int opcode, Label label) {
		markInstruction(opcode);
		super.visitJumpInsn(opcode, label);
	}

	@Override
	public final void visitLdcInsn(Object value) {
		markInstruction(18);
		super.visitLdcInsn(value);
	}

	@Override
	public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		markInstruction(171);
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}

	@Override
	public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
		markInstruction(opcode);
		super.visitMethodInsn(opcode, owner, name, desc, isInterface);
	}

	@Override
	public final void visitMultiANewArrayInsn(String desc, int dims) {
		markInstruction(197);
		super.visitMultiANewArrayInsn(desc, dims);
	}

	@Override
	public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		markInstruction(170);
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}

	@Override
	public final void visitTypeInsn(int opcode, String type) {
		markInstruction(opcode);
		super.visitTypeInsn(opcode, type);
	}

	@Override
	public final void visitVarInsn(int opcode, int var) {
		markInstruction(opcode);
		super.visitVarInsn(opcode, var);
	}

	private void markInstruction(int opcode) {
		if (this.preInsnSeen) {
			this.preInsnSeen = false;
		} else {
			super.visitPreInsn(opcode, -1);
		}
	}
}
