package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * ClassVisitor that wraps uncaughtException and dispatchUncaughtException
 * methods with CatchHandlerInjector.
 */
public final class UncaughtExceptionClassVisitor extends ClassVisitor {

	public UncaughtExceptionClassVisitor(ClassVisitor cv) {
		super(458752, cv);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (mv == null) {
			return null;
		}

		if ("dispatchUncaughtException".equals(name) || "uncaughtException".equals(name)) {
			return new CatchHandlerInjector(mv);
		}

		return mv;
	}
}
