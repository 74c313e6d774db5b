/*
 * Passes a class through while wrapping each method's visitor in a PreInsnGuardVisitor, which
 * receives only the downstream visitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class StackSizeClassVisitor extends ClassVisitor {
	private final IC classInfo;

	public StackSizeClassVisitor(ClassVisitor cv, IC classInfo) {
		super(589824, cv);
		this.classInfo = classInfo;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		// super.visitMethod gets the downstream method visitor first, so the guard sits in front
		// of it.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		IM methodInfo = this.classInfo.getMethod(name, desc);

		return new PreInsnGuardVisitor(mv);
	}
}
