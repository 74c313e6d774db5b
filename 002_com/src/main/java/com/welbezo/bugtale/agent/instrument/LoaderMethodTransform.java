/*
 * Base for providers that patch a class loader method so that names in the agent package go to
 * Class.forName with a null loader. Subclasses supply the emitter through createAdapter.
 * createVisitor registers that emitter as the exit instrumenter and installs an EntryMethodVisitor
 * as the body visitor.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class LoaderMethodTransform extends MethodProvider {
	/**
	 * Runs during construction, before any subclass constructor body, so createAdapter must not
	 * depend on subclass fields.
	 */
	private final LogCallEmitter transformer = createAdapter();

	protected abstract LogCallEmitter createAdapter();

	@Override
	public final MethodContext createVisitor(MethodContext mv) {
		return mv.withBodyVisitor(new EntryMethodVisitor(mv.withExitInstrumenter(transformer)));
	}

	// emits: if the requested name starts with the agent package, return Class.forName(name, true, null) when found
	protected static int emitLoadCheck(MethodVisitor mv, int depth) {
		int next = depth;

		Label notInternalClass = new Label();
		Label handleClassNotFound = new Label();

		// Slot 1 is the first argument, the requested class name; a null name jumps straight to
		// the end.
		mv.visitVarInsn(ALOAD, 1);
		next++;

		mv.visitJumpInsn(IFNULL, notInternalClass);
		next++;

		mv.visitVarInsn(ALOAD, 1);
		next++;

		mv.visitLdcInsn("com.welbezo.bugtale.agent");
		next++;

		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
		next++;

		mv.visitJumpInsn(IFEQ, notInternalClass);
		next++;

		mv.visitVarInsn(ALOAD, 1);
		next++;

		mv.visitInsn(ICONST_1);
		next++;

		mv.visitInsn(ACONST_NULL);
		next++;

		mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
		next++;

		mv.visitInsn(DUP);
		next++;

		mv.visitJumpInsn(IFNULL, handleClassNotFound);
		next++;

		mv.visitInsn(ARETURN);
		next++;

		mv.visitJumpInsn(GOTO, notInternalClass);
		next++;

		mv.visitLabel(handleClassNotFound);
		next++;

		mv.visitInsn(POP);

		mv.visitLabel(notInternalClass);

		// This is depth plus one for each step emitted up to the handleClassNotFound label, so
		// depth 0 returns 15.
		return next;
	}
}
