package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ConstantReturnWriter extends MethodVisitor {
	private final int constantValue;
	
	public ConstantReturnWriter(MethodVisitor v, int constantValue, IM methodTracker) {
		super(Opcodes.ASM9, v);
		this.constantValue = constantValue;
	}
	
	@Override
	public final void visitLineNumber(int line, Label start) {
		//drop
	}
	
	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		super.visitMaxs(1, 1);
	}
	
	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		//drop
	}
	
	@Override
	public final void visitCode() {
		super.visitIntInsn(Opcodes.BIPUSH, constantValue);
		super.visitInsn(Opcodes.IRETURN);
	}
	
	@Override
	public final void visitInsn(int opcode) {
		//drop
	}
}
