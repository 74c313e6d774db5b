package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;

/**
 * Instruments getStackTrace() methods so that the arrays they return are
 * reported (see StackTraceClassVisitor).
 */
public final class StackTraceTransformer extends ClassTransformer {

    private final int wrapLimit;

    public StackTraceTransformer(ClassReader reader, ClassWriter writer,
                                 List methodRecords, Object flag,
                                 boolean debugMode) {
        this(reader, writer, methodRecords, flag, debugMode, -1, 0);
    }

    public StackTraceTransformer(ClassReader reader, ClassWriter writer,
                                 List methodRecords, Object flag,
                                 boolean debugMode, int wrapLimit, int level) {
        super(reader, writer, methodRecords, flag, debugMode, level);
        this.wrapLimit = wrapLimit;
    }

    @Override
    protected final Collection getMethodFilter() {
        return null;
    }

    @Override
    protected final boolean transformClass() {
        // instrument getStackTrace methods
        StackTraceClassVisitor visitor = new StackTraceClassVisitor(writer, extensions, wrapLimit);
        reader.accept(visitor, 0);

        return true;
    }
}
