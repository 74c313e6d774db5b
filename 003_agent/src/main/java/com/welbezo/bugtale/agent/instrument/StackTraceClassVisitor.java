package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;

/**
 * Wraps the getStackTrace() methods of the visited class with a
 * ReturnReportVisitor.
 */
public final class StackTraceClassVisitor extends ClassVisitor {

    private final List methodRecords;
    private final int wrapLimit;

    // the name of the class being visited
    private String className;

    public StackTraceClassVisitor(ClassVisitor cv, List methodRecords, int wrapLimit) {
        super(458752, cv);
        this.methodRecords = methodRecords;
        this.wrapLimit = wrapLimit;
    }

    @Override
    public final void visit(int version, int access, String name, String signature,
                            String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        this.className = name;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exs) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exs);

        if (mv == null) {
            return null;
        }

        // access flags are not checked
        if ("getStackTrace".equals(name) && "()[Ljava/lang/StackTraceElement;".equals(desc)) {
            MethodContext m = new MethodContext(mv, methodRecords,
                                           wrapLimit, className, name, desc, null, null).withSlot(19);
            m.withBodyVisitor(new ReturnReportVisitor(m));
            mv = m.getBodyVisitor();
        }

        return mv;
    }
}
