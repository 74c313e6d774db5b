/*
 * Generates a stub class that keeps one instance of itself in the static field dI and, when a
 * CI.cMD config is kept, a context object in the static field context. The overridden emit hooks
 * fill in the static initializer, the body that returns the instance, the two extra fields, and
 * the prefix and suffix code for three hook pairs. Every context-related instruction depends on
 * whether config is non-null, and so do the matching visitMaxs sizes. A prefix and the suffix
 * paired with it must agree on stack depth.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.a.instrument.CI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.concurrent.atomic.AtomicInteger;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

final public class ContextInitGenerator extends StubClassBuilder
{

    private final String selfDesc;
    private final CI.cMD config;
    /**
     * Shared by every generator in the JVM. Each construction takes the next number, even when no
     * config is kept.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger(0);
    private final static String contextDesc = "L" + Type.getInternalName(TakipiInternalP1Context.class) + ";";

    public ContextInitGenerator(String className, Object config)
    {
        super(className);
        this.selfDesc = "L" + className + ";";

        // only the first 2048 generated classes get an internal context
        int instanceNum = instanceCounter.getAndIncrement();

        // The instanceof test also rejects null. Example: the 2049th generator gets number 2048,
        // fails the check, and its class is generated without any context calls.
        if ((config != null) && (config instanceof CI.cMD) && (instanceNum < 2048))
        {
            this.config = (CI.cMD) config;
        }
        else
        {
            this.config = null;
        }
    }

    /**
     * Returns whatever dI holds, which is null after a failed context creation in the static
     * initializer.
     */
    @Override
    protected final void emitInstanceBody(final MethodVisitor mv)
    {
        // inst = dI;
        mv.visitFieldInsn(GETSTATIC, name, "dI", selfDesc);

        // return inst;
        mv.visitInsn(ARETURN);
    }

    @Override
    protected final void emitClassHeader(final ClassVisitor cw)
    {
        // the static initializer
        // --- BEGIN
        MethodVisitor mv = cw.visitMethod(ACC_STATIC | ACC_PUBLIC | ACC_SYNTHETIC, "<clinit>", "()V", null, null);
        mv.visitCode();

        // dI is assigned before the context is created, so the handler below can still clear it.
        // The constructor call lies outside the try range, so an exception it throws leaves the
        // initializer.
        mv.visitTypeInsn(NEW, name);
        mv.visitInsn(DUP);

        mv.visitMethodInsn(INVOKESPECIAL, name, "<init>", "()V", false);

        mv.visitFieldInsn(PUTSTATIC, name, "dI", selfDesc);

        if (config == null)
        {
            mv.visitInsn(RETURN);
            // NEW and DUP leave two references on the stack, and a static initializer with no
            // caught exception needs no locals.
            mv.visitMaxs(2, 0);
            mv.visitEnd();
            return;
        }

        // context = DH.br.createInternalContext(className, methodName, methodDesc);
        // on failure the error is logged and dI is cleared

        Label contextStartLab = new Label();
        Label contextEndLab = new Label();
        Label exceptionHandlerLab = new Label();
        Label jumpToReturnLab = new Label();

        // Only the context creation and its store to context are covered. Any Throwable thrown
        // there lands in the handler.
        mv.visitTryCatchBlock(contextStartLab, contextEndLab, exceptionHandlerLab, "java/lang/Throwable");

        mv.visitLabel(contextStartLab);
        // The stack peaks at four here: the DH.br reference plus the three config constants passed
        // to createInternalContext.
        mv.visitFieldInsn(GETSTATIC, DH.INTERNAL_NAME, "br", DH.BRIDGE_FIELD_DESC);
        mv.visitLdcInsn(config.cN);
        mv.visitLdcInsn(config.mN);
        mv.visitLdcInsn(config.mD);
        mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(TakipiInternalP6AgentBridge.class), "createInternalContext", ContextAgentBridgeV2.CONTEXT_DESCRIPTOR, true);
        mv.visitFieldInsn(PUTSTATIC, name, "context", contextDesc);
        mv.visitLabel(contextEndLab);
        mv.visitJumpInsn(GOTO, jumpToReturnLab);

        mv.visitLabel(exceptionHandlerLab);
        // A static method has no this, so slot 0 is free to hold the caught Throwable, which is
        // why maxLocals is 1.
        mv.visitVarInsn(ASTORE, 0);

        // err logging
        mv.visitInsn(ICONST_2);
        // Builds a two-element Object array holding the message and the Throwable for
        // LoggerUtil.error. The array, its copy, the index and the value also reach a stack of
        // four.
        mv.visitTypeInsn(ANEWARRAY, Type.getInternalName(Object.class));

        mv.visitInsn(DUP);
        mv.visitInsn(ICONST_0);
        mv.visitLdcInsn("CCG: internal context creation for class " + config.cN + " method " + config.mN + " desc " + config.mD + " failure");
        mv.visitInsn(AASTORE);

        mv.visitInsn(DUP);
        mv.visitInsn(ICONST_1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(AASTORE);

        mv.visitMethodInsn(INVOKESTATIC, LoggerUtil.INTERNAL_NAME, "error", "([Ljava/lang/Object;)V", false);

        // END

        // dI = null;
        mv.visitInsn(ACONST_NULL);
        mv.visitFieldInsn(PUTSTATIC, name, "dI", selfDesc);

        mv.visitLabel(jumpToReturnLab);
        mv.visitInsn(RETURN);
        mv.visitMaxs(4, 1);
        mv.visitEnd();
        // --- END
    }

    /**
     * Both fields are private, static and synthetic. Only the static initializer writes them; the
     * instance body and the exit prefixes read them.
     */
    @Override
    protected final void emitExtraMembers(final ClassVisitor cw)
    {
        // create field to hold self instance
        cw.visitField(ACC_STATIC | ACC_PRIVATE | ACC_SYNTHETIC, "dI", selfDesc, null, null);

        // create field to hold the context
        cw.visitField(ACC_STATIC | ACC_PRIVATE | ACC_SYNTHETIC, "context", contextDesc, null, null);
    }

    /**
     * With a config, this stores System.nanoTime() into the current thread's ContextStartTime
     * field. The thread reference plus the two-slot long is why the matching suffix declares a
     * stack of 3.
     */
    @Override
    protected final void emitMEnterPrefix(final MethodVisitor mv)
    {
        if (config == null)
            return;

        // currentThread.ContextStartTime = System.nanoTime();
        InsnHelper.emitCurrentThread(mv);
        InsnHelper.emitNanoTime(mv);
        InsnHelper.emitPutField(mv, RuntimeField.ContextStartTime);
    }

    @Override
    protected final void emitMEnterSuffix(final MethodVisitor mv)
    {
        if (config == null)
            mv.visitMaxs(0, 1);
        else
            mv.visitMaxs(3, 1);
    }

    /**
     * Pushes the context field and the int 0, then calls DH.cfhN. emitMUPrefix is identical except
     * that it passes 1. The reference and the int account for the stack of 2 declared in both
     * suffixes.
     */
    @Override
    protected final void emitMLPrefix(final MethodVisitor mv)
    {
        if (config == null)
            return;

        // DH.cfhN(context, 0);
        mv.visitFieldInsn(GETSTATIC, name, "context", contextDesc);
        mv.visitInsn(ICONST_0);
        mv.visitMethodInsn(INVOKESTATIC, DH.INTERNAL_NAME, "cfhN", DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);
    }

    @Override
    protected final void emitMLSuffix(final MethodVisitor mv)
    {
        if (config == null)
            mv.visitMaxs(0, 1);
        else
            mv.visitMaxs(2, 1);
    }

    @Override
    protected final void emitMUPrefix(final MethodVisitor mv)
    {
        if (config == null)
            return;

        // DH.cfhN(context, 1);
        mv.visitFieldInsn(GETSTATIC, name, "context", contextDesc);
        mv.visitInsn(ICONST_1);
        mv.visitMethodInsn(INVOKESTATIC, DH.INTERNAL_NAME, "cfhN", DH.CTX_FINISHED_HOOK_NEO_METHOD_DESC, false);
    }

    @Override
    protected final void emitMUSuffix(final MethodVisitor mv)
    {
        if (config == null)
            mv.visitMaxs(0, 1);
        else
            mv.visitMaxs(2, 1);
    }
}
