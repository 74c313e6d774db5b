/*
 * Generates a stub class whose static initializer creates the single instance and stores it in the
 * private static field dI. When a MethodRef hook is present, the initializer also asks the bridge
 * held in DH.br for an internal context built from the hook's className, methodName and
 * methodDesc, and stores it in context. The StubClassBuilder callbacks add both fields and fill in
 * the constructor, load and unload bodies. With a hook, the constructor runs InsnHelper's thread,
 * nanoTime and context-field sequence, and load and unload call DH.cfhN with the context and 0 or
 * 1. Without a hook every body is bare.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.context.MethodRef;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.concurrent.atomic.AtomicInteger;

public final class ContextFieldInjector extends StubClassBuilder {

    /**
     * Descriptor of the context field's type, shared by addLeadingMembers, the static initializer and the
     * load and unload hooks.
     */
    private static final String CONTEXT_DESC = new StringBuilder().
            append("L").
            append(Type.getInternalName(TakipiInternalP1Context.class)).
            append(";").
            toString();

    /**
     * Shared by every injector in the JVM, so the limit counts all constructions of this class.
     */
    private static AtomicInteger instanceCount = new AtomicInteger(0);

    private final String fieldDesc;
    private final MethodRef hook;

    public ContextFieldInjector(final String className, final Object key) {
        super(className);

        // className must be in internal form, since it is spliced into descriptors: a/b/C gives
        // La/b/C;.
        this.fieldDesc = new StringBuilder().append("L").
                append(className).
                append(";").
                toString();

        // The counter advances before the key is checked, so null or mistyped keys also use up
        // numbers; the 2049th construction gets number 2048 and no hook.
        int instanceNumber = instanceCount.getAndIncrement();

        // Context creation is only emitted for the first 2048 instances.
        if ((key == null) || (!(key instanceof MethodRef))
                || (instanceNumber >= 2048)) {
            hook = null;
        } else {
            hook = (MethodRef) key;
        }
    }

    @Override
    protected final void emitInstance(MethodVisitor mv) {
        // Returns whatever dI holds, which is null if context creation failed in the static
        // initializer.
        mv.visitFieldInsn(Opcodes.GETSTATIC, name, "dI", fieldDesc);

        mv.visitInsn(Opcodes.ARETURN);
    }

    @Override
    protected final void addTrailingMembers(ClassVisitor initClassVisitor) {
        MethodVisitor initMethod = initClassVisitor.visitMethod(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>",
                "()V", null, null);

        initMethod.visitCode();

        // NEW and DUP put two references on the stack, which is why the hook-free path uses max
        // stack 2 and no locals.
        initMethod.visitTypeInsn(Opcodes.NEW, name);
        initMethod.visitInsn(Opcodes.DUP);
        initMethod.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "()V",
                false);

        initMethod.visitFieldInsn(Opcodes.PUTSTATIC, name, "dI", fieldDesc);

        if (hook == null) {
            initMethod.visitInsn(Opcodes.RETURN);
            initMethod.visitMaxs(2, 0);
            initMethod.visitEnd();

            return;
        }

        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label catchStart = new Label();
        Label viewStart = new Label();

        // Only the bridge call and the store into context are guarded; any Throwable there jumps
        // to catchStart.
        initMethod.visitTryCatchBlock(tryStart, tryEnd, catchStart,
                "java/lang/Throwable");

        initMethod.visitLabel(tryStart);

        initMethod.visitFieldInsn(Opcodes.GETSTATIC, DH.INTERNAL_NAME,
                "br", DH.BRIDGE_FIELD_DESC);
        initMethod.visitLdcInsn(hook.className);
        initMethod.visitLdcInsn(hook.methodName);
        // The bridge reference plus three constants make four stack entries, which is why the hook
        // path uses max stack 4.
        initMethod.visitLdcInsn(hook.methodDesc);

        initMethod.visitMethodInsn(Opcodes.INVOKEINTERFACE,
                Type.getInternalName(TakipiInternalP6AgentBridge.class),
                "createInternalContext",
                ContextAgentBridgeV2.CONTEXT_DESCRIPTOR, true);

        initMethod.visitFieldInsn(Opcodes.PUTSTATIC, name, "context",
                CONTEXT_DESC);

        initMethod.visitLabel(tryEnd);

        initMethod.visitJumpInsn(Opcodes.GOTO, viewStart);

        initMethod.visitLabel(catchStart);
        // The caught Throwable goes in local 0, since a static method has no this, which is why
        // max locals is 1.
        initMethod.visitVarInsn(Opcodes.ASTORE, 0);

        // Builds a two-element Object array of message and throwable as the single argument to
        // LoggerUtil.error.
        initMethod.visitInsn(Opcodes.ICONST_2);
        initMethod.visitTypeInsn(Opcodes.ANEWARRAY,
                Type.getInternalName(Object.class));
        initMethod.visitInsn(Opcodes.DUP);
        initMethod.visitInsn(Opcodes.ICONST_0);

        initMethod.visitLdcInsn(new StringBuilder().append("CCG: internal context creation for class ").
                append(hook.className).append(" method ").append(hook.methodName).
                append(" desc ").append(hook.methodDesc).
                append(" failure").toString());
        initMethod.visitInsn(Opcodes.AASTORE);

        initMethod.visitInsn(Opcodes.DUP);
        initMethod.visitInsn(Opcodes.ICONST_1);
        initMethod.visitVarInsn(Opcodes.ALOAD, 0);
        initMethod.visitInsn(Opcodes.AASTORE);

        initMethod.visitMethodInsn(Opcodes.INVOKESTATIC,
                LoggerUtil.INTERNAL_NAME, "error",
                "([Ljava/lang/Object;)V", false);

        // After a failure dI is cleared, so the instance accessor then returns null rather than an
        // instance without a context.
        initMethod.visitInsn(Opcodes.ACONST_NULL);
        initMethod.visitFieldInsn(Opcodes.PUTSTATIC, name, "dI", fieldDesc);

        initMethod.visitLabel(viewStart);
        initMethod.visitInsn(Opcodes.RETURN);

        initMethod.visitMaxs(4, 1);
        initMethod.visitEnd();
    }

    @Override
    protected final void addLeadingMembers(ClassVisitor fcv) {
        fcv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "dI", fieldDesc,
                null, null);

        fcv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "context",
                CONTEXT_DESC, null, null);
    }

    @Override
    protected final void emitPreInit(MethodVisitor constMv) {
        if (hook == null) {
            return;
        }

        InsnHelper.emitCurrentThread(constMv);
        InsnHelper.emitNanoTime(constMv);
        // emitPostInit declares max stack 3 for what these three helper calls push.
        InsnHelper.emitPutField(constMv, RuntimeField.ContextStartTime);
    }

    @Override
    protected final void emitPostInit(MethodVisitor constMv) {
        if (hook == null) {
            // With no hook the constructor needs no stack, and max locals 1 covers this in slot 0.
            constMv.visitMaxs(0, 1);

            return;
        }

        constMv.visitMaxs(3, 1);
    }

    @Override
    protected final void emitPreLoad(MethodVisitor loadMv) {
        if (hook == null) {
            return;
        }

        loadMv.visitFieldInsn(Opcodes.GETSTATIC, name, "context", CONTEXT_DESC);

        // Load passes 0 and unload passes 1, and otherwise the two hooks are the same; the context
        // reference plus that int give max stack 2.
        loadMv.visitInsn(Opcodes.ICONST_0);

        loadMv.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME,
                "cfhN", DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);
    }

    @Override
    protected final void emitPostLoad(MethodVisitor loadMv) {
        if (hook == null) {
            loadMv.visitMaxs(0, 1);

            return;
        }

        loadMv.visitMaxs(2, 1);
    }

    @Override
    protected final void emitPreUnload(MethodVisitor unloadMv) {
        if (hook == null) {
            return;
        }

        unloadMv.visitFieldInsn(Opcodes.GETSTATIC, name, "context", CONTEXT_DESC);

        unloadMv.visitInsn(Opcodes.ICONST_1);

        unloadMv.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME, "cfhN",
                DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);
    }

    @Override
    protected final void emitPostUnload(MethodVisitor unloadMv) {
        if (hook == null) {
            unloadMv.visitMaxs(0, 1);

            return;
        }

        unloadMv.visitMaxs(2, 1);
    }
}
