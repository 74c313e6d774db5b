package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class StackTraceMethodVisitor extends MethodVisitor
{
    public StackTraceMethodVisitor(MethodVisitor mv)
    {
        super(393216, mv);
    }

    public final void visitInsn(int opcode) {}

    // Replaces the body with a return of the VM's internal stack field, or null
    public final void visitCode()
    {
        String fieldName;
        if (TT.config.traceSampleFactor == 2)
        {
            fieldName = "walkback";
        }
        else if (TT.config.traceSampleFactor == 1)
        {
            fieldName = "backtrace";
        }
        else
        {
            fieldName = null;
        }

        super.visitCode();

        if (fieldName != null)
        {

            super.visitVarInsn(25, 0);
            super.visitFieldInsn(180, Type.getInternalName(Throwable.class), fieldName, "Ljava/lang/Object;");
        }
        else
        {

            super.visitInsn(1);
        }
        super.visitInsn(176);
    }

    public final void visitLocalVariable(String name, String desc, String sig, Label start, Label end, int index) {}
}
