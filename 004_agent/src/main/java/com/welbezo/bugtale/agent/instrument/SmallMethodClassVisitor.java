package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

/**
 * ClassVisitor that identifies methods with at most a configured number
 * of instructions. Matching method names + descriptors are recorded in
 * the provided HashSet.
 */
public final class SmallMethodClassVisitor extends ClassVisitor {

	private final HashSet methodNames;
	private final int maxInstructions;

	public SmallMethodClassVisitor(ClassVisitor cv, int maxInstructions, HashSet methodNames) {
		super(458752, cv);
		this.maxInstructions = maxInstructions;
		this.methodNames = methodNames;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (mv == null) {
			return null;
		}

		String methodKey = name + desc;
		return new MethodSizeRecorder(mv, this.maxInstructions, methodKey, this.methodNames);
	}
}
