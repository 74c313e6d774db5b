package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Base class for generated Proxy Classes.
 *
 */
public class ProxyClassBuilder {
	public final String name;
	
	public ProxyClassBuilder(String name) {
		this.name = name;
		InstrumentationUtil.registry.put(this.name, this);
	}
	
	public final byte[] toBytecode() {
		// 1. Create Class Writer
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
		
		// 2. Generate Class based on:
		// a. Name
		// b. Super Class (com/welbezo/bugtale/agent/a/tvm/f/v2/I)
		cw.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, name,
				null, "com/welbezo/bugtale/agent/a/tvm/f/v2/I",
				null);
		String implName = name+"_X";
		InstrumentationUtil.addInstrumentedField(cw);
		visitInstanceHook(cw);
		
		// 3. add static method instance(); the base version returns null
		addInstanceMethod(cw);
		
		// 4. Add some constructor; default (call super class constructor)
		addConstructor(cw);
		
		addForwardingMethod(cw, implName);
		addMethodMe(cw);
		addMethodMl(cw);
		addMethodMu(cw);
		addExtraMembers(cw);
		
		cw.visitEnd();
		
		// 5. return the bytes making the class
		return cw.toByteArray();
	}
	
	private void addInstanceMethod(ClassWriter cw) {
		 final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC + Opcodes.ACC_SYNTHETIC, "instance", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", null, null);
		 mv.visitCode();
		 emitReturnNull(mv);
		 setInstanceMaxs(mv);
		 mv.visitEnd();
	}
	
	public void emitReturnNull(MethodVisitor mv) {
		mv.visitInsn(Opcodes.ACONST_NULL);
		mv.visitInsn(Opcodes.ARETURN);
	}
	
	private static void setInstanceMaxs(MethodVisitor mv) {
		mv.visitMaxs(1, 0);
	}
	
	private void addConstructor(ClassWriter cw) {
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PRIVATE + Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/welbezo/bugtale/agent/a/tvm/f/v2/I", "<init>", "()V", false);
		mv.visitInsn(Opcodes.RETURN);
		setConstructorMaxs(mv);
		mv.visitEnd();
	}
	
	private static void setConstructorMaxs(MethodVisitor mv) {
		mv.visitMaxs(1, 0);
	}
	
	private void addForwardingMethod(ClassWriter cw, String implName) {
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, "a", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;)V", null, null);
		mv.visitCode();

		InstrumentationUtil.emitInstrumentedCall(mv, 1, this.name, implName);

		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
	}
	
	private void addMethodMe(ClassWriter cw) {
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, "mE", "()V", null, null);
		mv.visitCode();
		
		emitMlBody(mv);

		mv.visitInsn(Opcodes.RETURN);
		setDefaultMaxs(mv);
		mv.visitEnd();
	}
	
	public void emitMlBody(MethodVisitor mv) {
		// NOP
	}
	
	public void setDefaultMaxs(MethodVisitor mv) {
		mv.visitMaxs(1, 0);
	}
	
	private void addMethodMl(ClassWriter cw) {
		final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, "mL", "()V", null, null);
		mv.visitCode();
		emitMlPrefix(mv);
		mv.visitInsn(Opcodes.RETURN);
		setMlMaxs(mv);
		mv.visitEnd();
	}
	
	public void emitMlPrefix(MethodVisitor mv) {
		// NOP
	}
	
	public void setMlMaxs(MethodVisitor mv) {
		mv.visitMaxs(1, 0);
	}
	
	private void addMethodMu(ClassWriter cw) {
		final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, "mU", "()V", null, null);
		mv.visitCode();
		emitMuPrefix(mv);
		mv.visitInsn(Opcodes.RETURN);
		setMuMaxs(mv);
		mv.visitEnd();
	}
	
	public void emitMuPrefix(MethodVisitor mv) {
		// NOP
	}
	
	public void setMuMaxs(MethodVisitor mv) {
		mv.visitMaxs(1, 0);
	}
	
	public void visitInstanceHook(ClassVisitor cv) {
		// NOP
	}
	
	public void addExtraMembers(ClassVisitor cv) {
		// NOP
	}
	
}
