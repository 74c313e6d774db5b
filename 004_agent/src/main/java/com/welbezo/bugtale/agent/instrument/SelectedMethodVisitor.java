package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

/**
 * ClassVisitor that wraps methods whose name, or name plus descriptor, is in
 * the provided set with MethodTrackingVisitor. Other methods are left untouched.
 */
public final class SelectedMethodVisitor extends ClassVisitor {

	private final String className;
	private HashSet methodNames;

	public SelectedMethodVisitor(ClassVisitor visitor, String className, HashSet methodsToTrack) {
		super(458752, visitor);
		this.className = className;
		this.methodNames = methodsToTrack;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String descriptor,
			String signature, String[] exceptions) {

		MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor,
				signature, exceptions);
		if (methodVisitor == null)
			return null;

		String caps_key = name + descriptor;

		if (this.methodNames.contains(caps_key) || this.methodNames.contains(name)) {
			return new SelectiveMethodVisitor(methodVisitor, this.className,
					access, name, descriptor, exceptions);
		}
		return methodVisitor;
	}
}
