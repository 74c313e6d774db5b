package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class NewInstanceBodyWriter extends MethodVisitor {
	private final String className;
	
	public NewInstanceBodyWriter(MethodVisitor v, String className, IM methodTracker) {
		super(Opcodes.ASM6, v);
		this.className = className;
	}
	
	@Override
	public final void visitLineNumber(int line, Label start) {
		//drop
	}
	
	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		super.visitMaxs(2, 1);
	}
	
	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		//drop
	}
	
	@Override
	public final void visitCode() {
		emitNewInstance();
	}
	
	private void emitNewInstance() {
		super.visitTypeInsn(Opcodes.NEW, className);
		super.visitInsn(Opcodes.DUP);
		super.visitMethodInsn(Opcodes.INVOKESPECIAL, className, "<init>", "()V", false);
		super.visitInsn(Opcodes.ARETURN);
	}
	
	@Override
	public final void visitInsn(int opcode) {
		//drop
	}
}
