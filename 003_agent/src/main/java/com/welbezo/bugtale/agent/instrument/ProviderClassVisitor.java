/*
 * Routes the methods of a class to its TransformProvider. visit looks the provider up by the
 * class's internal name and passes the debug flag to it. visitMethod wraps a method only when the
 * provider's methods map lists its name plus descriptor under this class and process returns a
 * context. It then returns that context's wrapper, otherwise the downstream visitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProviderClassVisitor extends ClassVisitor {

    /**
     * Collects the instruction range trackers of the transformed methods.
     */
    private final List extensions;

    /**
     * {@link Map} of class name to {@link TransformProvider}.
     */
    private final Map providers;

    private final boolean debugMode;

    /**
     * Any specific context required. Optional.
     */
    private final Object context;

    private final ClassMetadata classMetadata;

    /**
     * Access value handed to every MethodContext in place of each method's own access flags.
     */
    private final int access;

    // class specific
    private TransformProvider provider;

    private String className;

    public ProviderClassVisitor(ClassVisitor cv, List extensions, Map providers, boolean debugMode, int access, Object context, ClassMetadata classMetadata) {
        super(Opcodes.ASM7, cv);
        this.extensions = extensions;
        this.providers = providers;
        this.debugMode = debugMode;
        this.context = context;
        this.classMetadata = classMetadata;
        this.access = access;
    }

    // ------------------------------------------------------------------------
    // Overridden Visitor Methods
    // ------------------------------------------------------------------------

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
        this.provider = (TransformProvider) providers.get(this.className);
        if (provider == null) {
            // Without a provider the class is still written, and visitMethod passes every method
            // through.
            LoggerUtil.error(String.format("Could not find provider for class %s", className));
            return;
        }
        this.provider.setDebugMode(debugMode);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        final MethodVisitor parent = super.visitMethod(access, name, desc, signature, exceptions);
        // A null parent drops the method downstream and is returned as is.
        if (parent == null || this.provider == null) return parent;
        final String methodHash = name + desc;
        final Set classMethods = (Set) provider.methods.get(this.className);
        if (classMethods == null || !classMethods.contains(methodHash)) {
            return parent;
        }
        MethodContext methodContext;
        // The MethodContext gets this visitor's access field, not the access parameter of this
        // method. A null result from process means the provider declined the method.
        if ((methodContext = provider.process(new MethodContext(parent, extensions, this.access, className, name, desc, context, classMetadata))) == null) {
            return parent;
        }
        // The wrapper is the visitor the provider installed on the context.
        return methodContext.wrapper;
    }

}
