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
                new CallbackEmitter(1),
                new GuardEmitter(2),
                new LogMsgCallTransformer(3),
                new CallSiteStep(4),
                new ArrayArgStep(5),
                new Log4jMessageHook(6),
                new ExitCheckStep(7),
                new ThreadStep(8),
                new MessageStep(9),
                new ContextStep2(10),
                new StackStep(11));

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
