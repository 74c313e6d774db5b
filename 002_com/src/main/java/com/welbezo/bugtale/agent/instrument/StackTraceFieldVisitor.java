package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class StackTraceFieldVisitor extends MethodVisitor {
	
	public StackTraceFieldVisitor(MethodVisitor v, IM methodTracker) {
		super(Opcodes.ASM6, v);
	}
	
	@Override
	public final void visitLineNumber(int line, Label start) {
		//drop
	}
	
	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		super.visitMaxs(1, maxLocals);
	}
	
	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		//drop
	}
	
	@Override
	public final void visitCode() {
		final String fieldName;
		if (TT.c.tSF == 2) {
			fieldName = "walkback";
		} else if (TT.c.tSF == 1) {
			fieldName = "backtrace";
		} else {
			fieldName = null;
		}
		
		super.visitCode();
		if (fieldName != null) {
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitFieldInsn(Opcodes.GETFIELD, Type.getInternalName(Throwable.class), fieldName, "Ljava/lang/Object;");
		} else {
			super.visitInsn(Opcodes.ACONST_NULL);
		}
		super.visitInsn(Opcodes.ARETURN);
	}
	
	@Override
	public final void visitInsn(int opcode) {
		//drop
	}
}
