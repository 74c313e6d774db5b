package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ProviderTransformer extends ClassTransformer {

    private final int access;

    public ProviderTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context, boolean debugMode) {
        this(reader, writer, extensions, context, debugMode, -1, 0);
    }

    public ProviderTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context, boolean debugMode, int access, int flags) {
        super(reader, writer, extensions, context, debugMode, flags);
        this.access = access;
    }

    public static Map mergeProviders(TransformProvider... providers) {
        Map map = new HashMap();
        for (TransformProvider provider : providers) {
            for (String className : (Set<String>) provider.methods.keySet()) {
                map.put(className, provider);
            }
        }
        return map;
    }

    @Override
    public final boolean transformClass() {
        ClassMetadata meta;
        if ((meta = getClassMetadata()) != null) {
            meta.analyze(this.reader);
        }
        ClassVisitor providerAdapter = new ProviderClassVisitor(this.writer, this.extensions, getProviders(), this.debugMode, this.access, this.context, null, null, IC.invalid());
        reader.accept(providerAdapter, flags);
        return true;
    }

    protected abstract Map getProviders();

    public ClassMetadata getClassMetadata() {
        return null;
    }

}
