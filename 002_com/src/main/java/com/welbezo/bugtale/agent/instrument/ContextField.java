package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Names and descriptors of injected fields that track contextual
 * information during execution.
 */
public enum ContextField {
    ExceptionAddress("exad$", "J"),
    XmenCallsCount("tlcc$", "I"),
    CerebroCallsCount("crcc$", "I"),
    TwoFaceNoThrow("tfnt$", "I"),
    ExceptionHash("exh$", "J"),
    ThrowableObject("tobj$", "Ljava/lang/Throwable;"),
    TinyLinkStartIndex("tlsin$", "I"),
    LogFaceId("tlfi$", "I"),
    PrioritizedContextHash("pctx$", "J"),
    ContextHash("ctx$", "J"),
    PrioritizedWeakContextHash("pwctx$", "J"),
    WeakContextHash("wctx$", "J"),
    DeprioritizedContextHash("dctx$", "J"),
    DeprioritizedWeakContextHash("dwctx$", "J"),
    TwoFaceKey("tfk$", "J"),
    CompiledHandlerPrevention("chp$", "I"),
    AmonWebappName("amn$", "Ljava/lang/String;"),
    /**
     * Type.getDescriptor(Object.class) yields the same form as the literal descriptors,
     * Ljava/lang/Object;.
     */
    NeoLeafFrame("lF$", Type.getDescriptor(Object.class)),
    ContextStartTime("cst$", "J"),
    IntStackPos("iSP$", "I");

    private final String fieldName;
    private final String descriptor;

    ContextField(String fieldName, String descriptor) {
        this.fieldName = fieldName;
        this.descriptor = descriptor;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
