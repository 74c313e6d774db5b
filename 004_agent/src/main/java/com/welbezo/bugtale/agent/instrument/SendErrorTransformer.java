package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * Transformer whose providers are the Tomcat and Jetty sendError
 * instrumenters. It asks for no rewriting pass.
 */
public final class SendErrorTransformer extends AbstractTransformer {
    private static final Map PROVIDERS = buildProviderMap(new TomcatSendErrorInstrumenter(),
            new JettySendErrorInstrumenter());

    public SendErrorTransformer(ClassReader reader, ClassWriter writer, List methods, Object owner, boolean trustea) {
        super(reader, writer, methods, owner, trustea);
    }

    public SendErrorTransformer(ClassReader reader, ClassWriter writer, List methods, Object owner, boolean trustea, int targetVMVersion, int maxSmallMethod) {
        super(reader, writer, null, null, trustea, targetVMVersion, maxSmallMethod);
    }

    @Override
    protected final Map createProviderMap() {
        return PROVIDERS;
    }

    @Override
    protected final boolean rewritesClass() {
        return false;
    }
}
