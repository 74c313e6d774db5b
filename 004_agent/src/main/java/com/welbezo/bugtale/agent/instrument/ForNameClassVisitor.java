package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ForNameClassVisitor extends ClassVisitor
{
    private final boolean emitFrames;
    private String className;
    private boolean matched;

    public ForNameClassVisitor(ClassVisitor cv, Class targetClass, boolean emitFrames)
    {
        super(458752, cv);
        this.emitFrames = emitFrames;

        if (targetClass != null)
        {

            this.matched = ClassHierarchyMatcher.registerIfAssignable(MethodFilter.getLoaderMarkers(), targetClass, ClassLoader.class);
        }
        else
        {
            this.matched = false;
        }
    }

    public final void visit(int version, int access, String name, String sig, String superName, String[] interfaces)
    {
        super.visit(version, access, name, sig, superName, interfaces);

        if (this.matched)
        {
            return;
        }
        this.className = name;
        this.matched = ClassHierarchyMatcher.matches(MethodFilter.getLoaderMarkers(), name, superName, ClassLoader.class);
    }

    public final MethodVisitor visitMethod(int version, String name, String desc, String sig, String[] exceptions)
    {
        MethodVisitor visitor;
        if ((visitor = super.visitMethod(version, name, desc, sig, exceptions)) == null || !this.matched)
        {
            return visitor;
        }


        if (!MethodFilter.isExempt(this.className, name, desc))
        {
            return visitor;
        }

        return new ForNameMethodVisitor(visitor, this.emitFrames);
    }
}
