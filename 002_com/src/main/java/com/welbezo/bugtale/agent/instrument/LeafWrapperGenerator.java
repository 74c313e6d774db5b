package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class LeafWrapperGenerator extends StubClassWriter {
	private static LeafWrapperGenerator instance = null;
	
	public static final LeafWrapperGenerator getInstance() {
		if (instance == null) {
			instance = new LeafWrapperGenerator();
		}
		return instance;
	}
	
	public LeafWrapperGenerator() {
		super("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2", "com/welbezo/bugtale/agent/a/tvm/f/v2/LF");
	}
	
	@Override
	protected final void addMembers(ClassVisitor cv) {
		generateWrapper(cv, "tLF", "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF2;", superName, "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;");
		generateWrapper(cv, "tHLF", "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF2;", superName, "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;");
	}
	
	private void generateWrapper(ClassVisitor cv, String methodName, String desc, String superName, String superDesc) {
	    final MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, methodName, desc, null, null);
		mv.visitVarInsn(Opcodes.ILOAD, 0);
	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, superName, methodName, superDesc, false);
		mv.visitTypeInsn(Opcodes.CHECKCAST, this.name);
	    mv.visitInsn(Opcodes.ARETURN);
	    mv.visitMaxs(1, 1);
	    mv.visitEnd();
	}
	
}
