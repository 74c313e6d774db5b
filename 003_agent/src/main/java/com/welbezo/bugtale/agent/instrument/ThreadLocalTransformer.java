package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * ThreadLocalTransformer:
 * Instruments the Logback and Log4j MDC thread-local maps (the patches 002's LogbackMdcTransformer runs),
 * with the class's MDC fields scanned first, as the patches pick their guard by them.
 */
public final class ThreadLocalTransformer extends ClassTransformer {

    private final int access;

    private static final Map providers = ProviderTransformer.mergeProviders(new LogbackMdcPatch(), new Log4jMdcPatch());

    public ThreadLocalTransformer(ClassReader reader, ClassWriter writer, List methodRecords, Object flag,
                                  boolean debugMode, int level, int pad) {
        super(reader, writer, null, null, debugMode, pad);
        this.access = level;
    }

    @Override
    protected final boolean transformClass() {
        ClassScanner fields = new ClassScanner();
        fields.scan(reader);
        reader.accept(new ProviderClassVisitor(writer, extensions, providers, debugMode, access, context, fields, null, IC.invalid()), flags);
        return true;
    }

    @Override
    protected final boolean needsValidation() {
        return false;
    }
}
