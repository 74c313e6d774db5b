/*
 * Adds the ClassLoaderGuardVisitor early-return check only to methods that
 * LoaderSignatures.isLoaderMethod selects by class name, method name and descriptor; all other
 * methods pass through unchanged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class SelectiveMethodClassVisitor extends ClassVisitor
{
    private final boolean emitFrames;
    private final IC classInfo;
    private String className;
    
    public SelectiveMethodClassVisitor(final ClassVisitor cv, final boolean emitFrames, final IC classInfo) {
        super(589824, cv);
        this.emitFrames = emitFrames;
        this.classInfo = classInfo;
    }
    
    @Override
    public final void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // ASM calls visit before any visitMethod, so className is set by the time methods are
        // matched.
        this.className = name;
    }
    
    @Override
    public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Methods dropped downstream (null) and unmatched methods get the downstream visitor back
        // as it is.
        if (mv == null) {
            return mv;
        }
        if (!LoaderSignatures.isLoaderMethod(this.className, name, desc)) {
            return mv;
        }
        final IM methodInfo = this.classInfo.getMethod(name, desc);
        // The guard gets the frame flag from the constructor and the method's info from classInfo.
        return new ClassLoaderGuardVisitor(mv, this.emitFrames, methodInfo);
    }
}
