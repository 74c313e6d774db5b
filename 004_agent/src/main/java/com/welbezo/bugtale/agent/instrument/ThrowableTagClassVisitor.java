package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.concurrent.ConcurrentHashMap;

public final class ThrowableTagClassVisitor extends ClassVisitor
{
    private static final ConcurrentHashMap throwableClasses = new ConcurrentHashMap();

    private final boolean recordOnExit;

    private boolean matched;

    private Long tagHash;


    public ThrowableTagClassVisitor(ClassVisitor cv, Class target, boolean recordOnExit)
    {
        super(458752, cv);
        this.recordOnExit = recordOnExit;


        if (target != null)
        {

            this.matched = ClassHierarchyMatcher.registerIfAssignable(throwableClasses, target, Throwable.class);
        }
        else
        {
            this.matched = false;
        }
    }

    public final void visit(int version, int access, String name, String sig, String supername, String[] interfaces)
    {
        super.visit(version, access, name, sig, supername, interfaces);


        if (!this.matched)
        {
            this.matched = ClassHierarchyMatcher.matches(throwableClasses, name, supername, Throwable.class);
        }

        if (this.matched)
        {
            this.tagHash = UniversalHasher.hash(name);
        }
    }

    public final MethodVisitor visitMethod(int version, String name, String desc, String sig, String[] exceptions)
    {
        MethodVisitor visitor;
        if ((visitor = super.visitMethod(version, name, desc, sig, exceptions)) == null || !this.matched)
        {
            return visitor;
        }


        if (!name.equals("<init>"))
        {
            return visitor;
        }

        return new ThrowableTagMethodVisitor(visitor, this.tagHash, this.recordOnExit);
    }
}
