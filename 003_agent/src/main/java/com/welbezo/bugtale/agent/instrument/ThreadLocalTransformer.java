package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

/**
 * ThreadLocalTransformer:
 * Instruments the Logback and Log4j MDC thread-local maps: runs 002's LogbackMdcTransformer (which
 * scans the class's MDC fields first, as its patches pick their guard by them) as an engine pass.
 */
public final class ThreadLocalTransformer extends ClassTransformer {

    private final int access;

    public ThreadLocalTransformer(ClassReader reader, ClassWriter writer, List methodRecords, Object flag,
                                  boolean debugMode) {
        super(reader, writer, methodRecords, flag, debugMode);
        this.access = -1;
    }

    public ThreadLocalTransformer(ClassReader reader, ClassWriter writer, List methodRecords, Object flag,
                                  boolean debugMode, int level, int pad) {
        super(reader, writer, null, null, debugMode, pad);
        this.access = level;
    }

    @Override
    protected final boolean transformClass() {
        return new LogbackMdcTransformer(reader, writer, extensions, context, debugMode, access, flags, IC.invalid()).run();
    }

    @Override
    protected final boolean needsValidation() {
        return false;
    }
}
