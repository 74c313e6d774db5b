/*
 * Hooks the platform's HttpURLConnection implementation on two methods. writeRequests gets
 * RequestStep as its exit instrumenter, and getInputStream gets ResponseStep as its entry
 * instrumenter; both steps are built in the constructor. The three emit methods fill in
 * HeaderInjector's hooks. Each one reads the connection's requests or responses MessageHeader
 * field from local 0 and skips to a label when that field is null.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class HttpUrlConnectionTransformer extends HeaderInjector {

    private final ResponseStep responseStep;
    private final RequestStep requestStep;

    public HttpUrlConnectionTransformer() {
        super();
        // The steps keep a reference back to this instance and call its emit methods, so they are
        // created here in the constructor.
        responseStep = new ResponseStep(this);
        requestStep = new RequestStep(this);
    }

    @Override
    protected final Map buildMap() {
        return mapOf(null, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;", "writeRequests()V");
    }

    @Override
    public final MethodContext createVisitor(MethodContext m) {
        // Dispatch is by method name only. Any method other than the two listed in buildMap throws
        // IllegalStateException.
        if ("getInputStream".equals(m.getMethodName())) {
            m.withEntryInstrumenter(responseStep);
            m.withBodyVisitor(new ReturnGuardVisitor(m));
        } else {
            if ("writeRequests".equals(m.getMethodName())) {
                m.withExitInstrumenter(requestStep);
                m.withBodyVisitor(new EntryGuardVisitor(m));
            } else {
                throw new IllegalStateException();
            }
        }
        return m;
    }

    @Override
    protected final int emitHeaderSet(MethodVisitor mv, int stackSize, Label continueLabel) {
        int currentStackSize = stackSize;

        // Emits eight instructions and adds one to the counter for each, so the count grows by 8.
        // The requests field is loaded twice because the null test consumes the first load. The
        // second load receives setIfNotSet with the header name and KH.gsuk's value.
        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "requests", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitJumpInsn(198, continueLabel);
        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "requests", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitLdcInsn("X-Takipi-SN");
        currentStackSize++;
        mv.visitMethodInsn(184, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
        currentStackSize++;
        mv.visitMethodInsn(182, "sun/net/www/MessageHeader", "setIfNotSet", "(Ljava/lang/String;Ljava/lang/String;)V", false);

        return currentStackSize;
    }

    @Override
    protected final int emitHeaderRead(MethodVisitor mv, int stackSize, Label continueLabel) {
        int currentStackSize = stackSize;

        // Follows the same null-guarded pattern on the responses field. It ends with findValue,
        // which leaves a String, possibly null, for emitResponseCheck's DUP and null test.
        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitJumpInsn(198, continueLabel);
        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitLdcInsn("X-Takipi-SN");
        currentStackSize++;
        mv.visitMethodInsn(182, "sun/net/www/MessageHeader", "findValue", "(Ljava/lang/String;)Ljava/lang/String;", false);
        return currentStackSize;
    }

    @Override
    protected final int emitHeaderRemove(MethodVisitor mv, int stackSize) {
        int currentStackSize = stackSize;

        // Uses its own label so the null skip lands just after the remove call. Both paths leave
        // the stack unchanged, which lets the caller's GOTO follow directly.
        Label continueLabel = new Label();

        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitJumpInsn(198, continueLabel);
        currentStackSize++;
        mv.visitVarInsn(25, 0);
        currentStackSize++;
        mv.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
        currentStackSize++;
        mv.visitLdcInsn("X-Takipi-SN");
        currentStackSize++;
        mv.visitMethodInsn(182, "sun/net/www/MessageHeader", "remove", "(Ljava/lang/String;)V", false);

        mv.visitLabel(continueLabel);
        return currentStackSize;
    }

}
