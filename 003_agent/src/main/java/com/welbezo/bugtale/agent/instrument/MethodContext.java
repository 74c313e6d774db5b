/*
 * Mutable per-method bundle handed to providers and visitors. It holds the delegate visitor, the
 * shared tracker list, the method's identity, optional context and class metadata, the emitters,
 * and the wrapper visitor a provider installs.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class MethodContext {

    public final int access;

    public final String className;

    public final String methodName;

    public final String descriptor;

    public final MethodVisitor visitor;

    public final List trackers;

    public final Object context;

    public final ClassMetadata classMetadata;

    public Set targetCalls;

    public MethodVisitor wrapper;

    public CodeEmitter probeEmitter;

    public CodeEmitter entryEmitter;

    public CodeEmitter levelEmitter;

    public MethodContext(MethodVisitor visitor, List trackers, String className, String methodName, String descriptor, Object context, ClassMetadata metadata) {
        // Delegates with access -1 and with null context and class metadata.
        this(visitor, trackers, -1, className, methodName, descriptor, null, null);
    }

    public MethodContext(MethodVisitor visitor, List trackers, int access, String className, String methodName, String descriptor, Object context, ClassMetadata metadata) {
        // Target calls start as an immutable empty set until replaced.
        this.targetCalls = Collections.emptySet();
        this.access = access;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.visitor = visitor;
        this.trackers = trackers;
        this.context = context;
        this.classMetadata = metadata;
        // Only levelEmitter gets a default here. probeEmitter and entryEmitter stay null until
        // assigned, and the visitors read them when they emit code.
        this.levelEmitter = InstrumentEngine.getDefault();
    }

    public final MethodContext withSlot(int i) {
        // Replaces the level emitter and returns this for chaining. Call it before building
        // visitors, since they read levelEmitter in their constructors.
        this.levelEmitter = InstrumentEngine.forLevel(i);
        return this;
    }


}
