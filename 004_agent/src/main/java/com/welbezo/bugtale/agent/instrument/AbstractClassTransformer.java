/*
 * Base for class transformers. transform first gathers per-method values for the keys from
 * targetKeys with MaxStackCollector, then asks accepts, and only when rewritesClass is true
 * replays the class through a TryCatchSorterClassVisitor using readFlags. Subclasses override
 * targetKeys, rewritesClass and accepts; the defaults collect nothing and rewrite nothing.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractClassTransformer extends ClassTransformer {

    public final ClassReader reader;
    public final ClassWriter writer;
    public final List visitors;
    public final Object context;
    public final boolean debug;
    protected final int readFlags;

    /**
     * Empty until transform fills it, then read-only; lookups made before that find nothing.
     */
    public Map slotsByKey;

    public AbstractClassTransformer(
                                ClassReader reader,
                                ClassWriter writer,
                                List visitors,
                                Object context,
                                boolean debug)
    {
        this(reader,
            writer,
            visitors,
            context,
            debug, 0);
    }

    public AbstractClassTransformer(
                                ClassReader reader,
                                ClassWriter writer,
                                List visitors,
                                Object context,
                                boolean debug,
                                int flags)
    {
        super(reader, writer, visitors, context, debug, flags);
        this.reader = reader;
        this.writer = writer;
        this.visitors = visitors;
        this.context = context;
        this.debug = debug;
        this.readFlags = flags;

        slotsByKey = Collections.EMPTY_MAP;
    }

    protected boolean rewritesClass() {
        return false;
    }

    protected Collection targetKeys() {
        return null;
    }

    public final boolean transform()
    {
        Collection ctxKeys = targetKeys();
        if (ctxKeys != null && !ctxKeys.isEmpty())
        {
            // Collected before accepts is asked, so the map is filled even when the class is then
            // rejected.
            Map raw = MaxStackCollector.collectMaxStacks(reader, ctxKeys);
            slotsByKey = Collections.unmodifiableMap(raw);
        }

        // false tells the caller the class was not accepted; nothing was rewritten.
        if (!accepts()) {
            return false;
        }

        if (rewritesClass())
        {
            reader.accept(new TryCatchSorterClassVisitor(), readFlags);
        }

        return true;
    }

    protected final boolean transformClass() {
        return accepts();
    }

    protected abstract boolean accepts();
}
