package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * Transformer that applies the logging call providers listed below.
 */
public final class LogCallTransformer extends ProviderTransformer {

    private static final Map rewriters = mergeProviders(
                new LogLevelProbe(1),
                new AkkaLogProbe(2),
                new AmdocsLogPatcher(3),
                new JBossLogPatcher(4),
                new JulLogPatcher(5),
                new Log4jCorePatcher(6),
                new Log4jForcedLogWeaver(7),
                new LogbackCallAppendersWeaver(8),
                new Slf4jSimpleLogWeaver(9),
                new TinylogOutputWeaver(10),
                new ExtraLogWeaver(11));

    public LogCallTransformer(ClassReader reader, ClassWriter writer,
                              List methodRecords, Object flag,
                              boolean debugMode) {
        super(reader, writer, methodRecords, flag, debugMode);
    }

    public LogCallTransformer(ClassReader reader, ClassWriter writer,
                              List methodRecords, Object flag,
                              boolean debugMode, int level, int pad) {
        super(reader, writer, null, null, debugMode, level, pad);
    }

    @Override
    protected final Map getProviders() {
        return rewriters;
    }

    @Override
    protected final boolean needsValidation() {
        return true;
    }
}
