package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTransformer extends AbstractClassTransformer {

    private final int flags;

    public AbstractTransformer(
            ClassReader reader, ClassWriter writer, List entries, Object config,
            boolean debugMode
    ) {
        this(reader, writer, entries, config, debugMode, -1, 0);
    }

    public AbstractTransformer(
            ClassReader reader, ClassWriter writer, List entries,
            Object config, boolean debugMode, int flags, int parsingFlags
    ) {
        super(reader, writer, entries, config, debugMode, parsingFlags);

        this.flags = flags;
    }

    public static Map buildProviderMap(MethodProvider... providers) {
        final Map result = new HashMap();

        for(MethodProvider p0 : providers) {
            for(Object entry : p0.getLookup().keySet()) {
                result.put(entry, p0);
            }
        }

        return result;
    }

    @Override
    protected final boolean accepts() {
        final LocalIndexMap analyzer = createAnalyzer();
        if(analyzer != null) {
            analyzer.scan(reader);
        }

        ProviderClassVisitor visitor = new ProviderClassVisitor(writer,
                visitors, createProviderMap(), debug, flags, context, analyzer, null, IC.invalid());
        reader.accept(visitor, readFlags);

        return true;
    }

    // Override These

    protected abstract Map createProviderMap();

    protected LocalIndexMap createAnalyzer() {
        return null;
    }
}
