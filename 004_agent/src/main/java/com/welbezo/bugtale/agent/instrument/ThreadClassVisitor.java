package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * ClassVisitor that wraps the gSD(Throwable) method with
 * StackTraceMethodVisitor.
 */
public final class ThreadClassVisitor extends ClassVisitor {

	public ThreadClassVisitor(ClassVisitor cv) {
		super(393216, cv);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if (mv == null) {
			return null;
		}

		if (name.equals("gSD") && desc.equals("(Ljava/lang/Throwable;)Ljava/lang/Object;")) {
			return new StackTraceMethodVisitor(mv);
		}

		return mv;
	}
}
