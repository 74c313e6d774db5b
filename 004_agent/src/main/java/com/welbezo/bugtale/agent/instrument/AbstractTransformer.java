package com.welbezo.bugtale.agent.instrument;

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
            for(Object entry : p0.classMethods.keySet()) {
                result.put(entry, p0);
            }
        }

        return result;
    }

    @Override
    protected final boolean transformClass() {
        final ClassAnalyzer analyzer = createAnalyzer();
        if(analyzer != null) {
            analyzer.analyze(classReader);
        }

        ProviderDispatchVisitor visitor = new ProviderDispatchVisitor(classWriter,
                entries, createProviderMap(), debugMode, flags, config, analyzer);
        classReader.accept(visitor, parsingFlags);

        return true;
    }

    // Override These

    public abstract Map createProviderMap();

    public ClassAnalyzer createAnalyzer() {
        return null;
    }
}
