/*
 * Passes a class through unchanged except that each method's visitor is wrapped in a
 * MaxStackMethodVisitor. The class name saved in visit, joined with the method name and
 * descriptor, forms a diagnostic key such as "a/B.run()V". classInfo.getMethod supplies the
 * per-method object that the wrapping visitor reads.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MaxStackClassVisitor extends ClassVisitor {
	private final IC classInfo;
	private String className;

	public MaxStackClassVisitor(ClassVisitor cv, IC classInfo) {
		super(589824, cv);
		this.classInfo = classInfo;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.className = name;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		IM methodInfo = this.classInfo.getMethod(name, desc);

		return new MaxStackMethodVisitor(mv, methodInfo, this.className + "." + name + desc);
	}
}
