package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ForNameMethodVisitor extends MethodVisitor
{
    private final boolean emitFrames;

    public ForNameMethodVisitor(MethodVisitor mv, boolean emitFrames)
    {
        super(458752, mv);
        this.emitFrames = emitFrames;
    }

    public final void visitCode()
    {
        super.visitCode();

        String str = TT.config.appPath.replace('/', '.');

        // Names with the agent prefix are resolved through the bootstrap loader
        super.visitVarInsn(25, 1);


        super.visitLdcInsn(str);
        super.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);


        Label label = new Label();


        super.visitJumpInsn(153, label);


        super.visitVarInsn(25, 1);


        super.visitInsn(4);

        super.visitInsn(1);
        super.visitMethodInsn(184, Type.getInternalName(Class.class), "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;", false);


        super.visitInsn(176);


        super.visitLabel(label);

        if (this.emitFrames)
        {
            super.visitFrame(3, 0, new Object[1], 0, new Object[1]);
        }
    }
}
