package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * ThreadLocalTransformer:
 * Instruments the Logback and Log4j MDC thread-local maps (the patches 002's LogbackMdcTransformer runs).
 */
public final class ThreadLocalTransformer extends ProviderTransformer {

    private static final Map providers = mergeProviders(new LogbackMdcPatch(), new Log4jMdcPatch());

    public ThreadLocalTransformer(ClassReader reader, ClassWriter writer, List methodRecords, Object flag,
                                  boolean debugMode, int level, int pad) {
        super(reader, writer, null, null, debugMode, level, pad);
    }

    @Override
    protected final Map getProviders() {
        return providers;
    }

    @Override
    protected final boolean needsValidation() {
        return false;
    }
}
