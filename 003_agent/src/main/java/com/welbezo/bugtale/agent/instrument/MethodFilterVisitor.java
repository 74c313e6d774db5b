/*
 * Class visitor that instruments only methods present both in a configuration map and in a
 * max-locals map. A method qualifies when its name plus descriptor has a non-empty collection in
 * methodMap and a recorded max-locals value other than -1. For such a method it builds a
 * MethodContext and returns the body visitor set up with LogFaceMethodVisitor, while every other
 * method keeps the downstream visitor unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MethodFilterVisitor extends ClassVisitor {

    /**
     * Collects the instruction range trackers of the transformed methods.
     */
    private final List extensions;

    /**
     * The configurations by method identifier, selecting methods for inclusion.
     */
    private final Map methodMap;

    /**
     * Collected max locals by method identifier.
     */
    private final Map maxStacks;

    private final boolean debugMode;

    private String className;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public MethodFilterVisitor(ClassVisitor classVisitor, List extensions, Map methodMap, Map maxStacks, boolean debugMode) {
        super(Opcodes.ASM7, classVisitor);
        this.extensions = extensions;
        this.methodMap = methodMap;
        this.maxStacks = maxStacks;
        this.debugMode = debugMode;
    }

    // ------------------------------------------------------------------------
    // Overridden Methods
    // ------------------------------------------------------------------------

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Saved for the MethodContext built for each selected method.
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
        final MethodVisitor parent = super.visitMethod(access, methodName, descriptor, signature, exceptions);
        // A null downstream visitor drops the method, so no wrapper is created.
        if (parent == null) return null;
        final String identifier = methodName + descriptor;
        Collection featuringClasses;
        if ((featuringClasses = (Collection) this.methodMap.get(identifier)) == null || featuringClasses.isEmpty()) {
            return parent;
        }
        Integer maxStack;
        // -1 is the placeholder MaxStackCollector seeds, and MaxsRecorder overwrites it only on
        // visitMaxs. A method that never reaches visitMaxs, such as an abstract one, therefore
        // stays uninstrumented. For example, {run()V=3} wraps run()V with 3, while {run()V=-1}
        // leaves it alone.
        if ((maxStack = (Integer) this.maxStacks.get(identifier)) == null || maxStack.equals(-1)) {
            return parent;
        }
        // Uses the seven-argument constructor, so access is -1 and no context or metadata is
        // attached.
        MethodContext methodData = new MethodContext(parent, extensions, this.className, methodName, descriptor, null, null);
        LogFaceMethodVisitor configVisitor = new LogFaceMethodVisitor(methodData, featuringClasses, maxStack, this.debugMode);
        methodData.withBodyVisitor(configVisitor);
        return methodData.getBodyVisitor();
    }

}
