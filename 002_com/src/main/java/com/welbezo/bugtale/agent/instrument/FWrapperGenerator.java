package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class FWrapperGenerator extends StubClassWriter {
	private static FWrapperGenerator instance = null;
	
	public static final FWrapperGenerator getInstance() {
		if (instance == null) {
			instance = new FWrapperGenerator();
		}
		return instance;
	}
	
	public FWrapperGenerator() {
		super("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "com/welbezo/bugtale/agent/a/tvm/f/v2/F");
	}
	
	@Override
	protected final void addMembers(ClassVisitor cv) {
		generateWrapper(cv, "nFF", "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F2;", "com/welbezo/bugtale/agent/a/tvm/f/v2/F", "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;");
		generateWrapper(cv, "nFHF", "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F2;", "com/welbezo/bugtale/agent/a/tvm/f/v2/F", "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;");
	}
	
	private void generateWrapper(ClassVisitor cv, String methodName, String desc, String superName, String superDesc) {
		final MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, methodName, desc, null, null);
		mv.visitVarInsn(Opcodes.ILOAD, 0);
		mv.visitVarInsn(Opcodes.LLOAD, 1);
		mv.visitVarInsn(Opcodes.ILOAD, 3);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, superName, methodName, superDesc, false);
		mv.visitTypeInsn(Opcodes.CHECKCAST, name);
		mv.visitInsn(Opcodes.ARETURN);
		mv.visitMaxs(3, 4);
		mv.visitEnd();
	}
	
}
