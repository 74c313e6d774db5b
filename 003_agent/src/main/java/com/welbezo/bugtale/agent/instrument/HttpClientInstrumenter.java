/*
 * Instruments the execute method of the Apache HttpCore HttpRequestExecutor. Through
 * HttpExecutorAdapter, each request gets the agent's header added on entry, and the response is
 * checked for that header on exit. The three emit...Body overrides supply the header-specific
 * instructions used by the base ClientHeaderInjector.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

/**
 * Instruments http clients
 */
public final class HttpClientInstrumenter extends ClientHeaderInjector
{
    /**
     * One adapter per instrumenter, installed by process into every method context that passes
     * through it.
     */
    private final HttpExecutorAdapter hookDelegate;

    public HttpClientInstrumenter()
    {
        this.hookDelegate = new HttpExecutorAdapter(this);
    }

    @Override
    protected final Map createMethods()
    {
        return singletonMethods("org/apache/http/protocol/HttpRequestExecutor", "execute" + "(Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpClientConnection;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;");
    }

    /**
     * Makes the adapter the method's hook and wraps the method in a MethodEntryExitVisitor. The
     * same context object is returned.
     */
    @Override
    public final MethodContext process(final MethodContext methodContext)
    {
        methodContext.hook = hookDelegate;
        methodContext.wrapper = new MethodEntryExitVisitor(methodContext);
        return methodContext;
    }

    @Override
    protected final int emitPutHeaderBody(MethodVisitor mv, int pos, Label nullReturnTarget)
    {
        // if (req == null) goto nullReturnTarget;
        pos++; mv.visitVarInsn(ALOAD, 1);
        pos++; mv.visitJumpInsn(IFNULL, nullReturnTarget);

        // req.addHeader("X-Takipi-SN", KH.gsuk());
        pos++; mv.visitVarInsn(ALOAD, 1);
        pos++; mv.visitLdcInsn("X-Takipi-SN");
        // The header value is whatever the static KH.gsuk() returns when the request runs.
        pos++; mv.visitMethodInsn(INVOKESTATIC, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
        pos++; mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "addHeader", "(Ljava/lang/String;Ljava/lang/String;)V", true);

        return pos;
    }

    @Override
    protected final int emitFindHeaderBody(MethodVisitor mv, int pos, Label endLabel)
    {
        Label headerMissing = new Label();
        Label callSiteTarget = new Label();

        // String versionString = res.getLastHeader("X-Takipi-SN").getValue();
        pos++; mv.visitInsn(DUP);
        pos++; mv.visitLdcInsn("X-Takipi-SN");
        pos++; mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpResponse", "getLastHeader", "(Ljava/lang/String;)Lorg/apache/http/Header;", true);
        pos++; mv.visitInsn(DUP);
        pos++; mv.visitJumpInsn(IFNULL, headerMissing);

        pos++; mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/Header", "getValue", "()Ljava/lang/String;", true);

        pos++; mv.visitJumpInsn(GOTO, callSiteTarget);
        // When the header is missing, its null copy is popped so only the response remains before
        // the jump to endLabel. On success, the stack at callSiteTarget holds the response and the
        // header value.
        mv.visitLabel(headerMissing);

        if (debug)
            pos = InsnHelper.emitPrintln(mv, pos, "Cyder (client): Takipi header is null, Aborting!");

        pos++; mv.visitInsn(POP);
        pos++; mv.visitJumpInsn(GOTO, endLabel);
        mv.visitLabel(callSiteTarget);

        return pos;
    }

    /**
     * Emits nothing and returns pos unchanged.
     */
    @Override
    protected final int emitRemoveHeaderBody(MethodVisitor mv, int pos)
    {
        return pos;
    }
}
