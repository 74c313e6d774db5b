package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Replaces the body of SDU.gSD(Throwable) through StackTraceFieldVisitor.
 */
public final class GsdReplacingClassVisitor extends ClassVisitor {
	private final IC methodCache;

	public GsdReplacingClassVisitor(ClassVisitor cv, IC methodCache) {
		super(Opcodes.ASM9, cv);
		this.methodCache = methodCache;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv != null && name.equals("gSD") && desc.equals("(Ljava/lang/Throwable;)Ljava/lang/Object;")) {
			return new StackTraceFieldVisitor(mv, methodCache.getMethod(name, desc));
		}
		return mv;
	}
}
