package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * LogbackTransformer:
 * Instruments the filterAndLog methods of the Logback Logger class.
 */
public final class LogbackTransformer extends RateLimitedLogEmitter implements CodeEmitter {

    // Emitter for filterAndLog_0_Or3Plus.
    private final CodeEmitter varargsEmitter;

    // Emitters for filterAndLog_1 and filterAndLog_2.
    private final CodeEmitter singleArgEmitter;
    private final CodeEmitter twoArgEmitter;

    public LogbackTransformer(int sourceId) {
        super(8);

        varargsEmitter = new VarargsLogEmitter(this);
        singleArgEmitter = new SingleArgLogEmitter(this);
        twoArgEmitter = new ArgumentAdvice(this);
    }

    @Override
    protected final Map createMethods() {
        return addMethods(null, "ch/qos/logback/classic/Logger",
                "filterAndLog_0_Or3Plus(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
                "filterAndLog_1(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Throwable;)V",
                "filterAndLog_2(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
    }

    @Override
    protected final CodeEmitter createEmitter() {
        return this;
    }

    @Override
    public final int emitProbe(int sc, MethodVisitor mv, String name, String desc) {
        CodeEmitter emitter;

        if ("filterAndLog_0_Or3Plus".equals(name)) {
            emitter = varargsEmitter;
        } else if ("filterAndLog_1".equals(name)) {
            emitter = singleArgEmitter;
        } else if ("filterAndLog_2".equals(name)) {
            emitter = twoArgEmitter;
        } else {
            return sc;
        }

        return emitSampledCall(mv, sc, emitter);
    }

    @Override
    public final int emitExit(int sc, MethodVisitor mv, boolean skeepFrame) {
        return pushCallsCount(mv, sc);
    }
}
