/*
 * Forwards a class to the next visitor and wraps selected methods with timing code. A method is
 * wrapped only if its name plus descriptor has a Long key in keys and a slot index other than -1
 * in indices. That key and index go to a LongKeyInjector, which is installed as the probe emitter
 * of a MethodEntryExitVisitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

public final class KeyInjectingClassVisitor extends ClassVisitor {
	private final List pending;
	private final Map keys;
	private final Map indices;
	private String className;

	public KeyInjectingClassVisitor(ClassVisitor visitor, List pending, Map keys, Map indices) {
		super(458752, visitor);
		this.pending = pending;
		this.keys = keys;
		this.indices = indices;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// ASM visits the header before any method, so className is set by the time visitMethod
		// builds a MethodContext.
		this.className = name;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
		// A null visitor from downstream means the method is dropped, so there is nothing to wrap.
		if (mv == null) {
			return null;
		} else {
			String methodSig = name + descriptor;
			// The lookup uses name plus descriptor, for example run()V, and a method with no key
			// passes through unchanged.
			Long key = (Long) this.keys.get(methodSig);
			if (key == null) {
				return mv;
			} else {
				// A missing index is treated the same as -1.
				Integer idx = (Integer) this.indices.get(methodSig);
				// -1 marks a method without a usable local slot
				if (idx != null && !idx.equals(-1)) {
					MethodContext ctx = new MethodContext(mv, this.pending, this.className, name, descriptor, null,
							null);
					LongKeyInjector injector = new LongKeyInjector(key.longValue(), idx.intValue());
					ctx.probeEmitter = injector;
					MethodEntryExitVisitor wrapper = new MethodEntryExitVisitor(ctx);
					ctx.withBodyVisitor(wrapper);
					return ctx.getBodyVisitor();
				} else {
					return mv;
				}
			}
		}
	}
}
