/*
 * Supplies the header bytecode for Apache HttpClient's HttpRequestExecutor.execute(HttpRequest,
 * HttpClientConnection, HttpContext), the only target it lists. createVisitor makes the shared
 * HttpClientAdvice the method's hook behind a ReturnGuardVisitor, and that advice forwards entry
 * and exit back to this instrumenter. emitHeaderSet adds the agent header to the outgoing request,
 * emitHeaderRead reads it from the response, and emitHeaderRemove emits nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.KH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class HttpClientInstrumenter extends HeaderInjector {

    /**
     * One advice per instrumenter, pointing back to it and shared by every method this instance
     * wraps.
     */
    private final HttpClientAdvice adapter = new HttpClientAdvice(this);

    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/apache/http/protocol/HttpRequestExecutor", "execute(Lorg/apache/http/HttpRequest;Lorg/apache/http/HttpClientConnection;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;");
    }

    @Override
    public final MethodContext createVisitor(MethodContext context)
    {
        context.withEntryInstrumenter(adapter);
        context.withBodyVisitor(new ReturnGuardVisitor(context));

        return context;
    }

    /**
     * Local 1 is the HttpRequest argument, because slot 0 holds this in the instance method
     * execute. A null request jumps to skipLabel; otherwise the header is added with the value
     * returned by KH.gsuk.
     */
    @Override
    protected final int emitHeaderSet(MethodVisitor visitor, int stackSize, Label skipLabel)
    {
        // ALOAD 1
        stackSize++; visitor.visitVarInsn(Opcodes.ALOAD, 1);

        // IFNULL
        stackSize++; visitor.visitJumpInsn(Opcodes.IFNULL, skipLabel);

        // ALOAD 1
        stackSize++; visitor.visitVarInsn(Opcodes.ALOAD, 1);

        // LDC KH.CYDER_HTTP_HEADER_KEY
        stackSize++; visitor.visitLdcInsn(KH.CYDER_HTTP_HEADER_KEY);

        // INVOKESTATIC KH.gsuk()
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);

        // INVOKEINTERFACE HttpRequest.addHeader(KH.CYDER_HTTP_HEADER_KEY, KH.gsuk())
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE,
            "org/apache/http/HttpRequest", "addHeader", "(Ljava/lang/String;Ljava/lang/String;)V", true);

        return stackSize;
    }

    /**
     * Expects an HttpResponse on top of the stack, and the first DUP keeps a copy underneath. With
     * a header present, getValue replaces the Header, leaving the response and then the value
     * string. With none, the null Header is popped and control jumps to skipLabel with only the
     * response left.
     */
    @Override
    protected final int emitHeaderRead(MethodVisitor visitor, int stackSize, Label skipLabel)
    {
        Label headerNull = new Label();
        Label afterHeader = new Label();

        // DUP
        stackSize++; visitor.visitInsn(Opcodes.DUP);

        // LDC KH.CYDER_HTTP_HEADER_KEY
        stackSize++; visitor.visitLdcInsn(KH.CYDER_HTTP_HEADER_KEY);

        // INVOKEINTERFACE getLastHeader
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE,
            "org/apache/http/HttpResponse", "getLastHeader",
            "(Ljava/lang/String;)Lorg/apache/http/Header;", true);

        // DUP
        stackSize++; visitor.visitInsn(Opcodes.DUP);

        // IFNULL
        stackSize++; visitor.visitJumpInsn(Opcodes.IFNULL, headerNull);

        // INVOKEINTERFACE Header.getValue()
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE,
            "org/apache/http/Header", "getValue", "()Ljava/lang/String;", true);

        // GOTO afterHeader
        stackSize++; visitor.visitJumpInsn(Opcodes.GOTO, afterHeader);

        // headerNull label
        visitor.visitLabel(headerNull);

        if (computeFrames) {
            stackSize = InsnHelper.emitPrintln(visitor, stackSize,
                "Cyder (client): Bugtale header is null, Aborting!");
        }

        // POP (remove the null Header from stack)
        stackSize++; visitor.visitInsn(Opcodes.POP);

        // GOTO skipLabel
        stackSize++; visitor.visitJumpInsn(Opcodes.GOTO, skipLabel);

        // afterHeader label
        visitor.visitLabel(afterHeader);

        return stackSize;
    }

    @Override
    protected final int emitHeaderRemove(MethodVisitor visitor, int stackSize)
    {
        return stackSize;
    }
}
