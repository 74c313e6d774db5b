package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Generates static boolean fields ($sR0, $sR1, ...) in each
 * Inst$N class, plus a static method per field ($m0, $m1, ...).
 *
 * For each slot index:
 * - $sR{slotIndex} field: static boolean flag
 * - $m{slotIndex} method: when the flag is set, passes the matching
 *   Frame$N instance to Frame.aI and then calls Frame.mE
 */
public final class SlotFlagGenerator extends ClassGenerator {

	@Override
	protected final void addFields(ClassVisitor cv, int classIndex) {
		for (int slotIndex = 0; slotIndex < 4096; ++slotIndex) {
			String fieldName = new StringBuilder().append("$sR").append(slotIndex).toString();

			FieldVisitor fv = cv.visitField(9, fieldName, "Z", null, ZERO);
			fv.visitEnd();

			int flatIndex = InstrumentedFlags.encode(classIndex, slotIndex);
			String genInternalName = new StringBuilder().append(F.INTERNAL_NAME).append("$").append(flatIndex).toString();

			Label skipLabel = new Label();

			String methodName = new StringBuilder().append("$m").append(slotIndex).toString();

			MethodVisitor mv = cv.visitMethod(9, methodName,
					new StringBuilder("(L").append(F.INTERNAL_NAME).append(";)V").toString(), null, null);

			mv.visitFieldInsn(178, getClassPrefix() + classIndex, new StringBuilder().append("$sR").append(slotIndex).toString(), "Z");
			mv.visitJumpInsn(153, skipLabel);

			mv.visitVarInsn(25, 0);
			mv.visitMethodInsn(184, genInternalName, "instance", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", false);
			mv.visitMethodInsn(182, F.INTERNAL_NAME, "aI", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V", false);

			mv.visitVarInsn(25, 0);
			mv.visitMethodInsn(182, F.INTERNAL_NAME, "mE", "()V", false);

			mv.visitLabel(skipLabel);
			mv.visitInsn(177);
			mv.visitMaxs(2, 1);
			mv.visitEnd();
		}
	}

	@Override
	protected final String getClassPrefix() {
		return TT.config.parentPath + "/f/Inst$";
	}

	@Override
	protected final String getFieldPrefix() {
		return "$sR";
	}

	@Override
	protected final String getFieldDescriptor() {
		return "Z";
	}

	@Override
	protected final int getFieldCount() {
		return 4096;
	}
}
