/*
 * Servlet context advice aimed at HttpServlet.service(HttpServletRequest, HttpServletResponse).
 * Its emitted call reads the request's context path, and its hook is a ProbeCodegen built around
 * this instance.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ALOAD;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.INVOKEINTERFACE;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class ServletContextPathTransformer extends ServletContextAdvice {
  @Override
  protected final LogCallEmitter getHookSpec() {
    return new ProbeCodegen(this);
  }

  @Override
  protected final int emitContextCall(final MethodVisitor v, final int s) {
    // Returns s + 2, one per instruction; slot 1 is service's request parameter, so this code fits
    // only that method.
    int n = s;
    v.visitVarInsn(ALOAD, 1); n++;
    v.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getContextPath",
        "()Ljava/lang/String;", true); n++;
    return n;
  }

  @Override
  protected final Map buildMap() {
    return singletonMapOf("javax/servlet/http/HttpServlet", "service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
  }
}
