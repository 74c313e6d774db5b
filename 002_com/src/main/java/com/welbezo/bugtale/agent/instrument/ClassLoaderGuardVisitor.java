/*
 * Adds a check at the start of a method: if its first argument starts with a configured prefix,
 * the method returns the class loaded for that name and the original body never runs. emitFrames
 * decides whether a stack-map frame is written at the join label.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ClassLoaderGuardVisitor extends MethodVisitor
{
    private final boolean emitFrames;
    private final IM methodInfo;
    
    public ClassLoaderGuardVisitor(final MethodVisitor mv, final boolean emitFrames, final IM methodInfo) {
        super(589824, mv);
        this.emitFrames = emitFrames;
        this.methodInfo = methodInfo;
    }
    
    @Override
    public final void visitCode() {
        super.visitCode();
        this.emitClassLoaderCheck();
    }
    
    // Names under the target prefix are resolved via Class.forName with the bootstrap loader
    private void emitClassLoaderCheck() {
        final String targetPrefix = TT.c.aP.replace('/', '.');
        super.visitVarInsn(25, 1);
        super.visitLdcInsn(targetPrefix);
        super.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
        final Label guardLabel = new Label();
        // IFEQ skips the early return when startsWith is false; local slot 1 is read as the name,
        // which matches an instance method whose first parameter is a String.
        super.visitJumpInsn(153, guardLabel);
        super.visitVarInsn(25, 1);
        super.visitInsn(4);
        super.visitInsn(1);
        super.visitMethodInsn(184, Type.getInternalName(Class.class), "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);
        super.visitInsn(176);
        super.visitLabel(guardLabel);
        if (this.emitFrames) {
            super.visitFrame(3, 0, new Object[1], 0, new Object[1]);
        }
        // The peak extra depth is three: the name, the true flag and the null loader pushed for
        // forName.
        this.methodInfo.ensureStackAddition(3);
    }
}
