package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ConstructorStackVisitor extends ClassVisitor {
	private final IC methodIndex;
	
	public ConstructorStackVisitor(ClassVisitor v, IC methodIndex) {
		super(Opcodes.ASM9, v);
		this.methodIndex = methodIndex;
	}
	
	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor v;
		if ((v = super.visitMethod(access, name, desc, signature, exceptions)) != null) {
			if ("<init>".equals(name)) {
				final IM methodTracker = methodIndex.getMethod(name, desc);
				v = new StackSizeInitVisitor(v, methodTracker);
			}
		}
		return v;
	}
	
}
