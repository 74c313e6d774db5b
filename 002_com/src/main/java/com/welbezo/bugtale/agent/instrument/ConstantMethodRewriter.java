package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ConstantMethodRewriter extends ClassVisitor {
	private final IC methodIndex;
	private final int gFOLValue, gFILValue, gFLLValue, gFFLValue, gFDLValue, gLFOLValue, gLFILValue, gLFLLValue, gLFFLValue, gLFDLValue;
	
	public ConstantMethodRewriter(ClassVisitor v, int gFOLValue, int gFILValue, int gFLLValue, int gFFLValue, int gFDLValue, int gLFOLValue, int gLFILValue, int gLFLLValue, int gLFFLValue, int gLFDLValue, IC methodIndex) {
		super(Opcodes.ASM9, v);
		this.gFOLValue = gFOLValue;
		this.gFILValue = gFILValue;
		this.gFLLValue = gFLLValue;
		this.gFFLValue = gFFLValue;
		this.gFDLValue = gFDLValue;
		this.gLFOLValue = gLFOLValue;
		this.gLFILValue = gLFILValue;
		this.gLFLLValue = gLFLLValue;
		this.gLFFLValue = gLFFLValue;
		this.gLFDLValue = gLFDLValue;
		this.methodIndex = methodIndex;
	}
	
	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor v;
		if ((v = super.visitMethod(access, name, desc, signature, exceptions)) != null) {
			final IM methodTracker = methodIndex.getMethod(name, desc);
			
			if (name.equals("gFOL")) {
				v = new ConstantReturnWriter(v, gFOLValue, methodTracker);
			} else if (name.equals("gFIL")) {
				v = new ConstantReturnWriter(v, gFILValue, methodTracker);
			} else if (name.equals("gFLL")) {
				v = new ConstantReturnWriter(v, gFLLValue, methodTracker);
			} else if (name.equals("gFFL")) {
				v = new ConstantReturnWriter(v, gFFLValue, methodTracker);
			} else if (name.equals("gFDL")) {
				v = new ConstantReturnWriter(v, gFDLValue, methodTracker);
			} else if (name.equals("gLFOL")) {
				v = new ConstantReturnWriter(v, gLFOLValue, methodTracker);
			} else if (name.equals("gLFIL")) {
				v = new ConstantReturnWriter(v, gLFILValue, methodTracker);
			} else if (name.equals("gLFLL")) {
				v = new ConstantReturnWriter(v, gLFLLValue, methodTracker);
			} else if (name.equals("gLFFL")) {
				v = new ConstantReturnWriter(v, gLFFLValue, methodTracker);
			} else if (name.equals("gLFDL")) {
				v = new ConstantReturnWriter(v, gLFDLValue, methodTracker);
			}
		}
		return v;
	}
	
}
