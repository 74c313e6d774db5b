package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * MultiLoggerTransformer:
 * Instruments the Log4j 2, Log4j and Logback logger classes.
 */
public final class MultiLoggerTransformer extends ProviderTransformer {

    private static final Map emitters = mergeProviders(
            new Log4j2Weaver(6),
            new Log4jCategoryWeaver(7),
            new LogbackWeaver(8));

    public MultiLoggerTransformer(ClassReader reader, ClassWriter writer,
                                  List methodRecords, Object flag,
                                  boolean debugMode) {
        super(reader, writer, methodRecords, flag, debugMode);
    }

    public MultiLoggerTransformer(ClassReader reader, ClassWriter writer,
                                  List methodRecords, Object flag,
                                  boolean debugMode, int level, int pad) {
        super(reader, writer, null, null, debugMode, level, pad);
    }

    @Override
    protected final Map getProviders() {
        return emitters;
    }

    @Override
    protected final boolean needsValidation() {
        return true;
    }
}
