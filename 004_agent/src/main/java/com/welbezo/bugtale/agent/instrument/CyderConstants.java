package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public enum CyderConstants {

    ExceptionAddress("exad$", "J"),
    XmenCallsCount("tlcc$", "I"),
    CerebroCallsCount("crcc$", "I"),
    CyderCycle("snf$", "J"),
    CyderServerCallsCount("sscc$", "I"),
    CyderClientCallsCount("sccc$", "I"),
    TwoFaceNoThrow("tfnt$", "I"),
    ExceptionHash("exh$", "J"),
    ThrowableObject("tobj$", "Ljava/lang/Throwable;"),
    TinyLinkStartIndex("tlsin$", "I"),
    LogFaceId("tlfi$", "I"),
    /**
     * ContextHash and WeakContextHash work as a pair: emitted code compares them to tell a strong
     * context from a weak one.
     */
    ContextHash("ctx$", "J"),
    WeakContextHash("wctx$", "J"),
    TwoFaceKey("tfk$", "J"),
    CompiledHandlerPrevention("chp$", "I"),
    AmonWebappName("amn$", "Ljava/lang/String;"),
    /**
     * Type.getDescriptor(Object.class) yields Ljava/lang/Object;.
     */
    NeoLeafFrame("lF$", Type.getDescriptor(Object.class)),
    ContextStartTime("cst$", "J"),
    ParallaxId("prid$", "J"),
    WeakParallaxId("wprid$", "J"),
    ParallaxStartTime("prst$", "J"),
    WeakParallaxStartTime("wprst$", "J"),
    ParallaxThreshold("prth$", "J"),
    WeakParallaxThreshold("wprth$", "J"),
    ParallaxDepthCounter("prdc$", "I"),
    WeakParallaxDepthCounter("wprdc$", "I");

    public final String fieldName;
    public final String descriptor;

    CyderConstants(String fieldName, String descriptor) {
        this.fieldName = fieldName;
        this.descriptor = descriptor;
    }
}
