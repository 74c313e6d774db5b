/*
 * Wraps a ClassWriter and instruments only methods whose name plus descriptor is in methodKeys,
 * copying the rest unchanged. Each instrumented method gets a fresh MethodContext with its own
 * KeyedSlotInjector, so slot state never spans two methods. A ReturnGuardVisitor becomes the
 * visitor handed back to the reader.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that only rewrites selected methods within a class.
 */
public final class SelectiveClassVisitor extends ClassVisitor {

    private String className;
    private final List instrumentList;
    private final Set methodKeys;
    private final Map keyMap;

    public SelectiveClassVisitor(ClassWriter classWriter, List instrumentList, Set methodKeys, Map keyMap) {
        super(458752, classWriter);
        this.instrumentList = instrumentList;
        this.methodKeys = methodKeys;
        this.keyMap = keyMap;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The internal class name is kept for the MethodContexts built in visitMethod.
        super.visit(version, access, name, signature, superName, interfaces);
        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        // A null from the writer means the method is dropped, so there is nothing to wrap.
        if (methodVisitor == null) {
            return null;
        }
        // Constructors are always left untouched, while <clinit> still goes through the key check.
        if (name.equals("<init>")) {
            return methodVisitor;
        }
        String methodKey = name + desc;
        if (!this.methodKeys.contains(methodKey)) {
            return methodVisitor;
        }
        MethodContext methodContext = new MethodContext(methodVisitor, this.instrumentList, this.className, name, desc, null, null);
        methodContext.withEntryInstrumenter(new KeyedSlotInjector(this.keyMap));
        methodContext.withBodyVisitor(new ReturnGuardVisitor(methodContext));
        return methodContext.getBodyVisitor();
    }
}
