package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProviderDispatchVisitor extends ClassVisitor {
    private final List entries;
    private final Map providers;
    private final boolean debugMode;
    private final Object config;
    private final ClassAnalyzer analyzer;
    private final int flags;
    private String className;
    private MethodProvider provider;

    public ProviderDispatchVisitor(
            final ClassVisitor delegate,
            final List entries,
            final Map providers,
            final boolean debugMode,
            final int flags,
            final Object config,
            final ClassAnalyzer analyzer
    ) {

        super(Opcodes.ASM7, delegate);
        this.entries = entries;
        this.providers = providers;
        this.debugMode = debugMode;
        this.config = config;
        this.analyzer = analyzer;
        this.flags = flags;
    }

    @Override
    public final void visit(final int version, final int access, final String name,
                            final String signature, final String superName,
                            final String[] interfaces) {

        super.visit(version, access, name, signature, superName, interfaces);
        className = name;
        provider = (MethodProvider)providers.get(className);
        if(provider == null) {
            LoggerUtil.error(String.format("Could not find provider for class %s", className));
            return;
        }

        provider.setDebugMode(debugMode);
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name,
                                           final String descriptor, final String signature,
                                           final String[] exceptions) {

        final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature,
                exceptions);
        if(mv != null && provider != null) {
            final String signature_c = name + descriptor;
            final Set methods = (Set)provider.classMethods.get(className);
            if(methods == null || !methods.contains(signature_c)) {

                return mv;
            }

            final MethodContext context = provider.wrapMethod(new MethodContext(
                    mv, entries, flags, className, name, descriptor, config, analyzer
            ));

            return context == null ? mv : context.methodVisitor;
        }

        return mv;
    }

}
