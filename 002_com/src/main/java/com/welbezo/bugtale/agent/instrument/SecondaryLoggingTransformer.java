package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class SecondaryLoggingTransformer extends AbstractMetricTransformer {


    public static byte hookIdFirst = 6;
    public static byte hookIdSecond = 7;
    public static byte hookIdThird = 8;

    
    private static final Map weavers = indexProviders(
            new Log4j2Weaver(hookIdFirst),
            new Log4jCategoryWeaver(hookIdSecond),
            new LogbackWeaver(hookIdThird));

    public SecondaryLoggingTransformer(final ClassReader classReader, final ClassWriter classWriter, final List list, final Object obj, final boolean flag) {
        super(classReader, classWriter, list, obj, flag);
    }
    
    public SecondaryLoggingTransformer(final ClassReader classReader, final ClassWriter classWriter, final List list, final Object obj, final boolean flag, final int options, final int n, final IC cache) {
        super(classReader, classWriter, null, obj, flag, options, n, cache);
    }

    @Override
    protected final Map providers() {
        return weavers;
    }

    @Override
    protected final boolean needsTryCatchSort() {
        return true;
    }

}
