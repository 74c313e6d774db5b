package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ClassHashVisitor extends ClassVisitor {
	private final IC methodIndex;
	private Long classHash;
	private final boolean injectCall, flagEnabled;
	
	public ClassHashVisitor(ClassVisitor v, boolean injectCall, IC methodIndex, boolean flagEnabled) {
		super(Opcodes.ASM9, v);
		this.injectCall = injectCall;
		this.methodIndex = methodIndex;
		this.flagEnabled = flagEnabled;
	}
	
	@Override
	public final void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		classHash = UniversalHasher.hash(name);
	}
	
	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor v;
		if ((v = super.visitMethod(access, name, desc, signature, exceptions)) != null) {
			if (name.equals("<init>")) {
				final IM methodTracker = methodIndex.getMethod(name, desc);
				v = new ReturnHashMethodVisitor(v, classHash, injectCall, methodTracker, flagEnabled);
			}
		}
		return v;
	}
	
}
