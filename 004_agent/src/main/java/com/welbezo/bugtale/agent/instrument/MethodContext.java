/*
 * Per-method state shared by the visitors that instrument one method. It carries the method's
 * identity, the downstream delegate, and the mutable visitor, hook and policy slots that wrappers
 * fill in. ContextClassVisitor and HttpClientInstrumenter.wrap set hook and then visitor to a
 * ReturnGuardVisitor built over the context.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class MethodContext {

    public final int classId;
    public final String className;
    public final String methodName;
    public final String descriptor;

    /**
     * The visitor that receives the output; visitor below is the one returned to ASM.
     */
    public final MethodVisitor delegate;
    public final List visitors;
    public final Object context;
    public final ClassAnalyzer frame;

    /**
     * Shared immutable empty set by default; assign a new set rather than adding to this one.
     */
    public Set excluded = Collections.emptySet();
    public MethodVisitor visitor;
    public LogEmitter hook;

    public LogEmitter pendingHook;
    public LogEmitter policy;

    public MethodContext(MethodVisitor visitor,
                         List visitors,
                         String className,
                         String methodName,
                         String descriptor,
                         Object context,
                         ClassAnalyzer frame)
    {
        // Delegates with classId -1.
        this(visitor, visitors, -1,
            className, methodName, descriptor,
            null, null);
    }

    public MethodContext(MethodVisitor delegate,
                         List visitors,
                         int classId,
                         String className,
                         String methodName,
                         String descriptor,
                         Object context,
                         ClassAnalyzer frame)
    {
        this.classId = classId;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.delegate = delegate;
        this.visitors = visitors;
        this.context = context;
        this.frame = frame;
        // Every context starts with the default resolver until withPolicy replaces it.
        this.policy = ClassInstrumenter.createDefaultResolver();
    }

    /**
     * Returns this so the call can be chained.
     */
    public final MethodContext withPolicy(int flags)
    {
        policy = ClassInstrumenter.createResolver(flags);
        return this;
    }
}
