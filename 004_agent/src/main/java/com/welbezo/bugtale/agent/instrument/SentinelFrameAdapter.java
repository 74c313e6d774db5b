/*
 * Gives a method one extra reference local. It is filled at entry by a static call to Frame.gCF
 * and then substituted for every static call into CHM4RK3R. Its debug scope runs from startLabel,
 * placed right after the store, to endLabel3, placed last.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class SentinelFrameAdapter extends LocalVariableAdapter {

    private final Label startLabel;
    private final Label endLabel3;
    private final int sentinelLocal;


    public SentinelFrameAdapter(MethodVisitor mv, int access, String owner, String name, String descriptor, String superName, boolean logEnabled) {
        super(mv, access, owner, name, descriptor, superName, logEnabled);
        this.startLabel=new Label();
        this.endLabel3=new Label();
        this.addLabel(this.startLabel);
        this.addLabel(this.endLabel3);
        this.sentinelLocal=this.addLocal("$$_OO_f", "Ljava/lang/Object;", (String)null, this.startLabel, this.endLabel3);
    }

    @Override
    public final void visitCode(){
        super.visitCode();
        // Opcode 184 is INVOKESTATIC and 58 is ASTORE, so the result of gCF sits in the sentinel
        // local before any original instruction runs.
        super.visitMethodInsn(184, F.INTERNAL_NAME, "gCF", "()Ljava/lang/Object;", false);
        super.emitLocalVar(58, this.sentinelLocal);
        super.visitLabel(this.startLabel);
    }

    @Override
    public final void visitEnd(){
        super.visitLabel(this.endLabel3);
        super.visitEnd();
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface){
        // Any INVOKESTATIC owned by CHM4RK3R is dropped whatever its name or descriptor, and an
        // ALOAD of the sentinel local is emitted in its place.
        if(opcode==184 && owner.compareTo(CHM4RK3R.INTERNAL_NAME)==0){
            super.emitLocalVar(25, this.sentinelLocal);
        } else super.visitMethodInsn(opcode,owner,name,descriptor,isInterface);
    }

}
