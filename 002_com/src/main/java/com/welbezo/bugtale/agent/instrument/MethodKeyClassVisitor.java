/*
 * Measures every method of a class without producing output. With no delegate, super.visitMethod
 * returns null, so each MethodSizeVisitor only counts. The reports go into the shared results map
 * under StackSlotState.keyOf(name, desc).
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

public final class MethodKeyClassVisitor extends ClassVisitor {
	private final HashMap results;
	private final String header;

	public MethodKeyClassVisitor(HashMap results, String header) {
		super(589824);

		this.results = results;
		this.header = header;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		String key = StackSlotState.keyOf(name, desc);

		return new MethodSizeVisitor(mv, this.results, key, this.header);
	}
}
