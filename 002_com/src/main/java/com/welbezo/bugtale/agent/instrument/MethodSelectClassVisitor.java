/*
 * Wraps only the selected methods in a MethodSelectVisitor and forwards all others untouched.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class MethodSelectClassVisitor extends ClassVisitor {
	private final String className;
	private HashSet selectedNames;

	public MethodSelectClassVisitor(ClassVisitor cv, String className, HashSet selectedMethods) {
		super(589824, cv);
		this.className = className;
		this.selectedNames = selectedMethods;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		// A null visitor means the next visitor drops the method, so there is nothing to wrap.
		if (mv == null) {
			return null;
		}

		String methodDesc = name + desc;

		// An entry matches either the name plus descriptor, such as "run()V", or the bare name
		// "run", which selects every overload.
		if ((!this.selectedNames.contains(methodDesc)) && (!this.selectedNames.contains(name))) {
			return mv;
		}

		return new MethodSelectVisitor(mv, this.className, access, name, desc, exceptions);
	}
}
