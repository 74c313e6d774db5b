/*
 * Sends every method that survives downstream through TryFinallyMethodVisitor, with the method
 * info looked up from classInfo by name and descriptor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Attribute;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodHookClassVisitor extends ClassVisitor
{
    private final IC classInfo;
    private boolean emitFrames;
    
    public MethodHookClassVisitor(final ClassVisitor cv, final IC classInfo) {
        super(589824, cv);
        this.emitFrames = true;
        this.classInfo = classInfo;
    }
    
    @Override
    public final void visitAttribute(final Attribute attribute) {
        // Classes that carry a Scala attribute get no frames from the method visitors; ASM reports
        // class attributes before methods, so the flag is set before any visitMethod call.
        if (attribute.type.equals("Scala")) {
            this.emitFrames = false;
        }
        super.visitAttribute(attribute);
    }
    
    @Override
    public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the method is dropped downstream, so nothing is wrapped.
        if (mv == null) {
            return null;
        }
        final IM methodInfo = this.classInfo.getMethod(name, desc);
        return new TryFinallyMethodVisitor(mv, this.emitFrames, methodInfo);
    }
}
