/*
 * Gives each provider one guard emitter, built by createGuard. process installs it as the entry
 * emitter of every method context it handles, then wraps the body in a MethodEntryVisitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class AbstractForNameGuard extends TransformProvider {
	/**
	 * This runs inside the base constructor, so createGuard executes before any subclass
	 * constructor body has set its fields.
	 */
	private final CodeEmitter guard = this.createGuard();

	@Override
	public final MethodContext process(MethodContext ctx) {
		ctx.entryEmitter = this.guard;
		MethodEntryVisitor main = new MethodEntryVisitor(ctx);
		ctx.withBodyVisitor(main);
		return ctx;
	}

	protected abstract CodeEmitter createGuard();

	// Emits code that, for a requested class name inside the agent package, returns the class
	// resolved through Class.forName with the bootstrap loader when it is found.
	protected static int emitForNameGuard(MethodVisitor mv, int stackDepth) {
		int depth = stackDepth;
		Label skipAdvice = new Label();
		Label propagateException = new Label();
		++depth;
		// Local 1 must hold the requested name as a String. A null name, or one outside the agent
		// package, jumps past the guard so the original body runs.
		mv.visitVarInsn(25, 1);
		++depth;
		mv.visitJumpInsn(198, skipAdvice);
		++depth;
		mv.visitVarInsn(25, 1);
		++depth;
		mv.visitLdcInsn("com.welbezo.bugtale.agent");
		++depth;
		mv.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
		++depth;
		mv.visitJumpInsn(153, skipAdvice);
		++depth;
		mv.visitVarInsn(25, 1);
		++depth;
		mv.visitInsn(4);
		++depth;
		mv.visitInsn(1);
		++depth;
		// A null loader argument makes Class.forName use the bootstrap loader. No handler is
		// emitted around the call, so an exception it throws leaves the method.
		mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;",
				false);
		++depth;
		// DUP keeps one copy for ARETURN. A null result is popped instead and control falls
		// through to the original body.
		mv.visitInsn(89);
		++depth;
		mv.visitJumpInsn(198, propagateException);
		++depth;
		mv.visitInsn(176);
		++depth;
		mv.visitJumpInsn(167, skipAdvice);
		mv.visitLabel(propagateException);
		++depth;
		mv.visitInsn(87);
		mv.visitLabel(skipAdvice);
		return depth;
	}
}
