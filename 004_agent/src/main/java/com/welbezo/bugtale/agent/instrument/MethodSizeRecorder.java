package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

/**
 * MethodVisitor that counts instructions via visitPreInsn.
 * At the end of the method, adds the method key to the shared
 * HashSet if the instruction count is at or below the threshold.
 */
public final class MethodSizeRecorder extends MethodVisitor {

	private final String methodKey;
	private final HashSet methodNames;
	private final int maxInstructions;
	private int insnCount;

	public MethodSizeRecorder(MethodVisitor mv, int maxInstructions, String methodKey, HashSet methodNames) {
		super(458752, mv);
		this.maxInstructions = maxInstructions;
		this.methodKey = methodKey;
		this.methodNames = methodNames;
		this.insnCount = 0;
	}

	@Override
	public final void visitPreInsn(int opcode, int offset) {
		super.visitPreInsn(opcode, offset);
		++this.insnCount;
	}

	@Override
	public final void visitEnd() {
		super.visitEnd();
		if (this.insnCount <= this.maxInstructions) {
			this.methodNames.add(this.methodKey);
		}
	}
}
