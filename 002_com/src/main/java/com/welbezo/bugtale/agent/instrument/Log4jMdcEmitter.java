/*
 * Emits a guard into an instance method of Log4j's MDC. If the MDC's tlm field is non-null and the
 * pki$ int field of the ThreadLocalMap it holds equals 0, the guard sets that field to 2. Each
 * emitted instruction adds one to the incoming count, so the 14 instructions turn a count of 5
 * into 19. The end label is not counted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class Log4jMdcEmitter implements LogCallEmitter {
	protected Log4jMdcEmitter(Log4jMdcPatch transformer) {
	}

	@Override
	public final int emitPlain(int insnCount, MethodVisitor mg) {
		insnCount++;
		mg.visitVarInsn(25, 0);

		insnCount++;
		mg.visitFieldInsn(180, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");

		Label endLabel = new Label();

		insnCount++;
		mg.visitJumpInsn(198, endLabel);

		insnCount++;
		mg.visitVarInsn(25, 0);

		insnCount++;
		mg.visitFieldInsn(180, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");

		insnCount++;
		// The cast gives the verifier a typed receiver for the field access, because tlm is
		// declared as Object.
		mg.visitTypeInsn(192, "org/apache/log4j/helpers/ThreadLocalMap");

		insnCount++;
		mg.visitFieldInsn(180, Type.getInternalName(ThreadLocal.class), "pki$", "I");

		insnCount++;
		ASMUtil.visitIntConst(mg, 0);

		insnCount++;
		mg.visitJumpInsn(160, endLabel);

		insnCount++;
		mg.visitVarInsn(25, 0);

		insnCount++;
		mg.visitFieldInsn(180, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");

		insnCount++;
		mg.visitTypeInsn(192, "org/apache/log4j/helpers/ThreadLocalMap");

		insnCount++;
		ASMUtil.visitIntConst(mg, 2);

		insnCount++;
		mg.visitFieldInsn(181, Type.getInternalName(ThreadLocal.class), "pki$", "I");

		mg.visitLabel(endLabel);

		return insnCount;
	}
}
