/*
 * Generates a proxy class that keeps a single instance of itself in static field dI. When
 * configured with a MethodRef, it also creates a context at class initialization, through
 * createInternalContext on DH.br, and stores it in static field context. The other hooks emit
 * timing and context calls around the proxy's methods only when that configuration is present;
 * without it they emit nothing and minimal maxs.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.core.bridge.DH;
import com.welbezo.bugtale.agent.context.MethodRef;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.concurrent.atomic.AtomicInteger;

public final class StaticContextInjector extends ProxyClassBuilder {
	private static final String CONTEXT_TYPE_DESC = "L" + Type.getInternalName(TakipiInternalP1Context.class) + ";";

	private static AtomicInteger instanceCounter = new AtomicInteger(0);

	private final String instanceTypeDesc;

	private final MethodRef config;

	/**
	 * Every construction takes a number from the shared counter, even when extra is not a
	 * MethodRef. Once the counter reaches ContextKeys.getMaxContexts(), config stays null; under a
	 * limit of four, that happens from the fifth injector on.
	 */
	public StaticContextInjector(String injectedClass, Object extra) {
		super(injectedClass);

		instanceTypeDesc = "L" + injectedClass + ";";

		int instance = instanceCounter.getAndIncrement();

		if ((extra == null) || !(extra instanceof MethodRef) || (instance >= ContextKeys.getMaxContexts())) {
			config = null;

			return;
		}

		config = (MethodRef) extra;
	}

	@Override
	public final void emitReturnNull(MethodVisitor mv) {
		// Loads the singleton rather than a null literal; it yields null only after context
		// creation has failed in the static initializer.
		mv.visitFieldInsn(Opcodes.GETSTATIC, name, "dI", instanceTypeDesc);
		mv.visitInsn(Opcodes.ARETURN);
	}

	// static initializer: creates the singleton instance and, when configured, its internal context
	@Override
	public final void addExtraMembers(ClassVisitor cv) {
		MethodVisitor mv = cv.visitMethod(4105, "<clinit>", "()V", null, null);

		mv.visitCode();
		mv.visitTypeInsn(Opcodes.NEW, name);
		mv.visitInsn(Opcodes.DUP);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "()V", false);
		mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "dI", instanceTypeDesc);

		if (config == null) {
			mv.visitInsn(177);
			// Two stack slots cover NEW and DUP.
			mv.visitMaxs(2, 0);
			mv.visitEnd();

			return;
		}

		Label startInit = new Label();
		Label endInit = new Label();
		Label init = new Label();
		Label initEnd = new Label();

		// A Throwable from the createInternalContext call is caught so class initialization does
		// not fail; the handler logs it and clears dI.
		mv.visitTryCatchBlock(startInit, endInit, init, "java/lang/Throwable");

		mv.visitLabel(startInit);

		// The stack holds DH.br and then the class, method and descriptor strings, four slots in
		// all, which matches visitMaxs(4, 1).
		mv.visitFieldInsn(Opcodes.GETSTATIC, DH.INTERNAL_NAME, "br", DH.BRIDGE_FIELD_DESC);
		mv.visitLdcInsn(config.className);
		mv.visitLdcInsn(config.methodName);
		mv.visitLdcInsn(config.methodDesc);

		mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(TakipiInternalP6AgentBridge.class), "createInternalContext",
				ContextAgentBridgeV2.CONTEXT_DESCRIPTOR, true);

		mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "context", CONTEXT_TYPE_DESC);

		mv.visitLabel(endInit);

		mv.visitJumpInsn(Opcodes.GOTO, initEnd);
		mv.visitLabel(init);

		// Slot 0 holds the caught Throwable, the single local counted in visitMaxs.
		mv.visitVarInsn(Opcodes.ASTORE, 0);
		// Builds an Object[] of {message, throwable} for LoggerUtil.error.
		mv.visitInsn(Opcodes.ICONST_2);
		mv.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Object.class));
		mv.visitInsn(Opcodes.DUP);
		mv.visitInsn(Opcodes.ICONST_0);

		mv.visitLdcInsn("CCG: internal context creation for class " + config.className + " method " + config.methodName + " desc " + config.methodDesc
				+ " failure");

		mv.visitInsn(Opcodes.AASTORE);
		mv.visitInsn(Opcodes.DUP);
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitInsn(Opcodes.AASTORE);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, LoggerUtil.INTERNAL_NAME, "error", "([Ljava/lang/Object;)V", false);

		mv.visitInsn(Opcodes.ACONST_NULL);
		mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "dI", instanceTypeDesc);

		mv.visitLabel(initEnd);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(4, 1);
		mv.visitEnd();
	}

	@Override
	public final void visitInstanceHook(ClassVisitor cv) {
		// Both fields must be static, because the generated code reads and writes them only with
		// GETSTATIC and PUTSTATIC.
		cv.visitField(4106, "dI", instanceTypeDesc, null, null);
		cv.visitField(4106, "context", CONTEXT_TYPE_DESC, null, null);
	}

	@Override
	public final void emitMlBody(MethodVisitor mv) {
		if (config == null) {
			return;
		}

		// Pushes the current thread and a nanoTime long, which ProbeCodegen stores into the
		// thread's ContextStartTime field.
		ProbeCodegen.emitCurrentThread(mv);
		ProbeCodegen.emitNanoTime(mv);

		ProbeCodegen.emitPutThreadField(mv, ContextField.ContextStartTime);
	}

	@Override
	public final void setDefaultMaxs(MethodVisitor mv) {
		if (config == null) {
			mv.visitMaxs(0, 1);
		} else {
			// A thread reference plus a two-slot long give a stack of 3.
			mv.visitMaxs(3, 1);
		}
	}

	@Override
	public final void emitMlPrefix(MethodVisitor mv) {
		if (config == null) {
			return;
		}

		// Passes the static context and a constant to DH.cfhN; emitMuPrefix makes the same call
		// with a different constant.
		mv.visitFieldInsn(Opcodes.GETSTATIC, name, "context", CONTEXT_TYPE_DESC);
		mv.visitInsn(3);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME, "cfhN",
				DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);
	}

	@Override
	public final void setMlMaxs(MethodVisitor mv) {
		if (config == null) {
			mv.visitMaxs(0, 1);
		} else {
			mv.visitMaxs(2, 1);
		}
	}

	@Override
	public final void emitMuPrefix(MethodVisitor mv) {
		if (config == null) {
			return;
		}

		mv.visitFieldInsn(Opcodes.GETSTATIC, name, "context", CONTEXT_TYPE_DESC);
		mv.visitInsn(4);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME, "cfhN",
				DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);

	}

	@Override
	public final void setMuMaxs(MethodVisitor mv) {
		if (config == null) {
			mv.visitMaxs(0, 1);
		} else {
			mv.visitMaxs(2, 1);
		}
	}
}
