package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ThrowableTagMethodVisitor extends MethodVisitor
{
    private final Long tagHash;
    private final boolean recordOnExit;

    public ThrowableTagMethodVisitor(MethodVisitor mv, Long tagHash, boolean recordOnExit)
    {
        super(458752, mv);

        this.tagHash = tagHash;
        this.recordOnExit = recordOnExit;
    }

    public final void visitInsn(int opcode)
    {
        if (opcode != 177)
        {
            super.visitInsn(opcode);

            return;
        }

        // Before each return: store the class hash on the current thread
        super.visitMethodInsn(184, Type.getInternalName(Thread.class), "currentThread", "()Ljava/lang/Thread;", false);


        super.visitLdcInsn(this.tagHash);


        super.visitFieldInsn(181, Type.getInternalName(Thread.class), "exh$", "J");

        if (this.recordOnExit)
        {

            super.visitVarInsn(25, 0);

            super.visitMethodInsn(184, EH.TYPE_NAME, "cH", "(Ljava/lang/Throwable;)V", false);
        }


        super.visitInsn(opcode);
    }
}
