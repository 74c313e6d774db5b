package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for instrumentation tasks.
 */
public abstract class InstrumentationTask {
    public final ClassReader reader;
    public final ClassWriter writer;
    public final List methodSpans;
    public final Object extra;
    public final boolean verbose;
    protected final int readFlags;

    public Map indexMap;

    public InstrumentationTask(ClassReader reader, ClassWriter writer,
            List methodSpans, Object extra, boolean verbose) {
        this(reader, writer, methodSpans, extra, verbose, 0);
    }

    protected InstrumentationTask(ClassReader reader, ClassWriter writer,
            List methodSpans, Object extra, boolean verbose, int readFlags) {
        this.reader = reader;
        this.writer = writer;
        this.methodSpans = methodSpans;
        this.extra = extra;
        this.verbose = verbose;
        this.readFlags = readFlags;
        this.indexMap = Collections.emptyMap();
    }

    /**
     * Collects the method index map if needed, then runs the task.
     *
     * @return false if isEnabled() returned false, true otherwise
     */
    public final boolean run() {
        Collection methodKeys = getMethodKeys();
        if (methodKeys != null && !methodKeys.isEmpty()) {
            Map collected = MethodIdCollector.collect(reader, methodKeys);
            this.indexMap = Collections.unmodifiableMap(collected);
        }
        if (!isEnabled()) {
            return false;
        }
        if (needsTryCatchSort()) {
            reader.accept(new TryCatchSorterClassVisitor(), readFlags);
        }
        return true;
    }

    /**
     * Returns true if this task is enabled and should run.
     */
    protected abstract boolean isEnabled();

    /**
     * Returns the set of method keys this task needs indexed, or null/empty
     * if no collection is needed.
     */
    protected Collection getMethodKeys() {
        return null;
    }

    /**
     * Returns true if this task requires the try-catch block sorting pass.
     */
    protected boolean needsTryCatchSort() {
        return false;
    }
}
