package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.tvm.N;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ReturnHashMethodVisitor extends MethodVisitor {
	private final Long hash;
	private final IM stackTracker;
	private final boolean callEnabled, flagEnabled;
	
	public ReturnHashMethodVisitor(MethodVisitor v, Long hash, boolean callEnabled, IM methodTracker, boolean flagEnabled) {
		super(Opcodes.ASM9, v);
		this.hash = hash;
		this.callEnabled = callEnabled;
		this.stackTracker = methodTracker;
		this.flagEnabled = flagEnabled;
	}
	
	@Override
	public final void visitInsn(int opcode) {
		if (opcode != Opcodes.RETURN) {
			super.visitInsn(opcode);
			return;
		}
		
		// injected return class hash
		super.visitVarInsn(Opcodes.ALOAD, 0);
		super.visitLdcInsn(hash);
		super.visitFieldInsn(Opcodes.PUTFIELD,
				Type.getInternalName(Throwable.class),
				"exh$", "J");
		
		// mark the throwable with a boolean flag set to true
		if (flagEnabled) {
			super.visitVarInsn(Opcodes.ALOAD, 0);
			visitInsn(Opcodes.ICONST_1);
			super.visitFieldInsn(Opcodes.PUTFIELD,
				Type.getInternalName(Throwable.class),
				"iE$", "Z");
		}
		
		// injected Exception handler
		if (callEnabled) {
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, N.INTERNAL_NAME, "EHcH", "(Ljava/lang/Throwable;)V", false);
		}
		
		super.visitInsn(opcode);
		stackTracker.ensureStackAddition(2);
	}
	
}
