package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class InstanceMethodRewriter extends ClassVisitor {
	private final IC methodIndex;
	
	public InstanceMethodRewriter(ClassVisitor v, IC methodIndex) {
		super(Opcodes.ASM9, v);
		this.methodIndex = methodIndex;
	}
	
	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor v;
		if ((v = super.visitMethod(access, name, desc, signature, exceptions)) != null) {
			final IM methodTracker = methodIndex.getMethod(name, desc);
			if (name.equals("instance") && desc.equals("()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;")) {
				v = new NewInstanceBodyWriter(v, "com/welbezo/bugtale/agent/a/tvm/f/v2/F2", methodTracker);
			} else if (name.equals("leafInstance") && desc.equals("()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;")) {
				v = new NewInstanceBodyWriter(v, "com/welbezo/bugtale/agent/a/tvm/f/v2/LF2", methodTracker);
			}
		}
		return v;
	}
	
}
