package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Instrumenter for javax.servlet.http.HttpServlet.service(HttpServletRequest,
 * HttpServletResponse), taking the context from request.getContextPath().
 */
public final class HttpServletInstrumenter extends WebappContextInstrumenter {
    @Override
    protected final LogEmitter createDelegate() {
        return new ContextNameEmitter(this);
    }

    @Override
    protected final int instrumentContext(MethodVisitor mw, int paramSlot) {
        int n = paramSlot + 1;
        mw.visitVarInsn(25, 1);
        int n2 = n + 1;
        mw.visitMethodInsn(185,
                "javax/servlet/http/HttpServletRequest",
                "getContextPath", "()Ljava/lang/String;", true);
        return n2;
    }

    @Override
    protected final Map buildMap() {
        return singletonMapOf("javax/servlet/http/HttpServlet",
                "service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
    }
}
