package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.CH;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * MethodVisitor that injects a CH.hTU(Throwable) call, passing
 * local variable 1, at the beginning of the visited method.
 */
public final class CatchHandlerInjector extends MethodVisitor {

	public CatchHandlerInjector(MethodVisitor mv) {
		super(458752, mv);
	}

	@Override
	public final void visitCode() {
		super.visitCode();
		super.visitVarInsn(25, 1);
		super.visitMethodInsn(184, CH.TYPE_NAME, "hTU", "(Ljava/lang/Throwable;)V", false);
	}
}
