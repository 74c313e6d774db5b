package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ClassTransformer {

    public final ClassReader reader;

    public final ClassWriter writer;

    public final List extensions;

    public final Object context;

    public final boolean debugMode;

    protected final int flags;

    /**
     * Max locals collected by method identifier (name + descriptor).
     */
    public Map maxStacks;

    public ClassTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context, boolean debugMode) {
        this(reader, writer, extensions, context, debugMode, 0);
    }

    public ClassTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context, boolean debugMode, int flags) {
        this.reader = reader;
        this.writer = writer;
        this.extensions = extensions;
        this.context = context;
        this.debugMode = debugMode;
        this.flags = flags;
        this.maxStacks = Collections.emptyMap();
    }

    public boolean transform() {
        Collection methodFilter;
        if ((methodFilter = getMethodFilter()) != null && !methodFilter.isEmpty()) {
            this.maxStacks = Collections.unmodifiableMap(MaxStackCollector.collectMaxStacks(this.reader, methodFilter));
        }
        if (!transformClass()) return false;
        // sanity check only when specified
        if (needsValidation()) this.reader.accept(new TryCatchSorterClassVisitor(), this.flags);
        return true;
    }

    protected abstract boolean transformClass();

    // ------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------

    /**
     * If a non-empty collection is returned, the max locals of the selected methods are collected before the transformation.
     * By default null is returned and nothing is collected.
     */
    protected Collection getMethodFilter() {
        return null;
    }

    /**
     * Returns <code>true</code> if class validation should be performed.<br>
     * By default validation is disabled.
     *
     * @return <code>true</code> if class validation should be performed.
     */
    protected boolean needsValidation() {
        return false;
    }

}
