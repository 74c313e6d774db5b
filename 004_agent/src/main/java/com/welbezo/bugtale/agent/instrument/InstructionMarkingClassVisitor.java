package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * ClassVisitor that wraps MethodVisitors with InstructionMarkingMethodVisitor.
 */
public final class InstructionMarkingClassVisitor extends ClassVisitor {

	public InstructionMarkingClassVisitor(final ClassVisitor cv) {
		super(458752, cv);
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		return new InstructionMarkingMethodVisitor(mv);
	}
}
