package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class StackSizeInitVisitor extends MethodVisitor {
	private final IM stackTracker;
	private boolean superInitSeen;
	private static boolean warnedDefault = true;
	
	public StackSizeInitVisitor(MethodVisitor v, IM methodTracker) {
		super(Opcodes.ASM9, v);
		this.stackTracker = methodTracker;
		this.superInitSeen = false;
	}
	
	@Override
	public final void visitInsn(int opcode) {
		switch(opcode) {
		case Opcodes.IRETURN:
		case Opcodes.LRETURN:
		case Opcodes.FRETURN:
		case Opcodes.DRETURN:
		case Opcodes.ARETURN:
		case Opcodes.RETURN:
			emitStackInit();
		}
		super.visitInsn(opcode);
	}
	
	@Override
	public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		super.visitMethodInsn(opcode, owner, name, desc, itf);
		
		if (!superInitSeen  &&  owner.equals("java/lang/Object")  &&  name.equals("<init>")) {
			this.superInitSeen = true;
			return;
		}
	}
	
	private void emitStackInit() {
		if (!superInitSeen) {
			// Then it's too soon to insert stack size array, so skip/NOP...
			return;
		}
		
		int stackInitSize;
		if (TT.c.iSS == 0) {
			if (warnedDefault) {
				warnedDefault = false;
				LoggerUtil.warn("InitialStackSize configuration parameter value is zero. Using default value: 1024");
			}
			stackInitSize = 1024;
		} else {
			stackInitSize = TT.c.iSS;
		}
		
		super.visitVarInsn(Opcodes.ALOAD, 0); // this
		if (stackInitSize > 32767) {
			super.visitLdcInsn(stackInitSize);
		} else {
			super.visitIntInsn(Opcodes.SIPUSH, stackInitSize);
		}
		super.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_INT);
		super.visitFieldInsn(Opcodes.PUTFIELD,
				Type.getInternalName(Thread.class),
				"iS$", "[I");
		stackTracker.ensureStackAddition(2);
	}
	
}
