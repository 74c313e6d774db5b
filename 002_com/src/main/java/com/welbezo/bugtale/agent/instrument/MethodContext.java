/*
 * Bundles what instrumenting one method needs: its names, the downstream visitor, the shared span
 * list, the emitters and the call keys to wrap. The constructor sets the identity fields and picks
 * a default instrumenter and level emitter. The with methods then fill in or replace the rest and
 * return the same object, so they can be chained. CountingMethodVisitor reads the entry
 * instrumenter, so it must be set before any wrapped call is visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-method state during instrumentation.
 */
public final class MethodContext {
    private final int flags;
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final MethodVisitor visitor;
    private final List methodSpans;
    private final Object extra;
    private final LocalIndexMap contextSource;
    /**
     * Starts empty, so calls stay unwrapped until withInstrumentedCalls supplies keys.
     */
    private Set instrumentedCalls = Collections.emptySet();
    private MethodVisitor bodyVisitor;
    /**
     * Stays null until withEntryInstrumenter sets it.
     */
    private LogCallEmitter entryInstrumenter;
    private LogCallEmitter exitInstrumenter;
    private LogCallEmitter defaultInstrumenter;
    /**
     * Keyed by method name plus descriptor; it may be null, in which case getMethodIndex returns
     * -1.
     */
    private Map indexMap;
    private final IC contextIndex;
    public CodeEmitter probeEmitter;
    public CodeEmitter entryEmitter;
    public CodeEmitter levelEmitter;

    public MethodContext(MethodVisitor visitor, List methodSpans,
            String className, String methodName, String descriptor,
            Object extra, LocalIndexMap contextSource) {
        this(visitor, methodSpans, -1, className, methodName, descriptor, null, null);
    }

    private MethodContext(MethodVisitor visitor, List methodSpans, int flags,
            String className, String methodName, String descriptor,
            Object extra, LocalIndexMap contextSource) {
        this(visitor, methodSpans, -1, className, methodName, descriptor, extra,
                contextSource, null, IC.invalid());
    }

    public MethodContext(MethodVisitor visitor, List methodSpans, int flags,
            String className, String methodName, String descriptor,
            Object extra, LocalIndexMap contextSource, Map indexMap,
            IC contextIndex) {
        this.flags = flags;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.visitor = visitor;
        this.methodSpans = methodSpans;
        this.extra = extra;
        this.contextSource = contextSource;
        // These defaults hold until withSlot replaces them with level-specific instances.
        this.defaultInstrumenter = Instrumenter.getDefaultTransform();
        this.levelEmitter = InstrumentEngine.getDefault();
        this.indexMap = indexMap;
        this.contextIndex = contextIndex;
    }

    // --- Accessors ---

    public int getFlags() { return flags; }
    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getDescriptor() { return descriptor; }
    public List getMethodSpans() { return methodSpans; }
    public MethodVisitor getVisitor() { return visitor; }
    public LogCallEmitter getEntryInstrumenter() { return entryInstrumenter; }
    public LogCallEmitter getExitInstrumenter() { return exitInstrumenter; }
    public MethodVisitor getBodyVisitor() { return bodyVisitor; }
    public Set getInstrumentedCalls() { return instrumentedCalls; }
    public Object getExtra() { return extra; }
    public LocalIndexMap getContextSource() { return contextSource; }
    public IC getContextIndex() { return contextIndex; }
    public LogCallEmitter getDefaultInstrumenter() { return defaultInstrumenter; }

    // --- Builders (set a field and return this instance) ---

    public MethodContext withBodyVisitor(MethodVisitor bv) {
        this.bodyVisitor = bv;
        return this;
    }

    public MethodContext withExitInstrumenter(LogCallEmitter ei) {
        this.exitInstrumenter = ei;
        return this;
    }

    public MethodContext withEntryInstrumenter(LogCallEmitter ei) {
        this.entryInstrumenter = ei;
        return this;
    }

    public MethodContext withInstrumentedCalls(Set calls) {
        this.instrumentedCalls = calls;
        return this;
    }

    /**
     * Replaces both the default instrumenter and the level emitter with those for the given level,
     * so the two stay in step.
     */
    public MethodContext withSlot(int skip) {
        this.defaultInstrumenter = Instrumenter.forLevel(skip);
        this.levelEmitter = InstrumentEngine.forLevel(skip);
        return this;
    }

    public int getMethodIndex() {
        if (indexMap == null) {
            return -1;
        }
        // Example: method run with descriptor ()V is looked up as run()V; a missing entry also
        // yields -1.
        String key = methodName + descriptor;
        Integer index = (Integer) indexMap.get(key);
        return index != null ? index : -1;
    }
}
