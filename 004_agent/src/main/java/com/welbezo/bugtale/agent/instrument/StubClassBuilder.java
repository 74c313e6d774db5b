package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.I;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public class StubClassBuilder
{
    private static final String superInternalName = I.INTERNAL_NAME;
    private static final String instanceDescriptor = "()L" + superInternalName + ";";

    public final String name;

    public StubClassBuilder(String className)
    {
        this.name = className;

        InstrumentationUtil.registry.put(this.name, this);
    }


    public final byte[] buildBytes()
    {
        ClassWriter cw;

        (cw = new ClassWriter(3)).visit(50, 4097, this.name, null, I.INTERNAL_NAME, null);

        String wrapperName = this.name + "_X";


        InstrumentationUtil.addInstrumentedField(cw);


        addLeadingMembers(cw);

        MethodVisitor mv;


        (mv = cw.visitMethod(4105, "instance", instanceDescriptor, null, null)).visitCode();
        emitInstance(mv);
        mv.visitMaxs(1, 0);
        mv.visitEnd();

        (mv = cw.visitMethod(4098, "<init>", "()V", null, null)).visitCode();


        mv.visitVarInsn(25, 0);

        mv.visitMethodInsn(183, superInternalName, "<init>", "()V", false);

        mv.visitInsn(177);

        mv.visitMaxs(1, 0);
        mv.visitEnd();

        (mv = cw.visitMethod(4097, "a", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;)V", null, null)).visitCode();
        InstrumentationUtil.emitInstrumentedCall(mv, 1, this.name, wrapperName);
        mv.visitInsn(177);
        mv.visitMaxs(2, 2);
        mv.visitEnd();

        (mv = cw.visitMethod(4097, "mE", "()V", null, null)).visitCode();
        emitPreInit(mv);
        mv.visitInsn(177);
        emitPostInit(mv);
        mv.visitEnd();

        (mv = cw.visitMethod(4097, "mL", "()V", null, null)).visitCode();
        emitPreLoad(mv);
        mv.visitInsn(177);
        emitPostLoad(mv);
        mv.visitEnd();

        (mv = cw.visitMethod(4097, "mU", "()V", null, null)).visitCode();
        emitPreUnload(mv);
        mv.visitInsn(177);
        emitPostUnload(mv);
        mv.visitEnd();

        addTrailingMembers(cw);

        cw.visitEnd();

        return cw.toByteArray();
    }

    protected void emitInstance(MethodVisitor mv)
    {
        mv.visitInsn(1);
        mv.visitInsn(176);
    }

    protected void emitPreInit(MethodVisitor mv) {}


    protected void emitPostInit(MethodVisitor mv)
    {
        mv.visitMaxs(1, 0);
    }

    protected void emitPreLoad(MethodVisitor mv) {}


    protected void emitPostLoad(MethodVisitor mv)
    {
        mv.visitMaxs(1, 0);
    }

    protected void emitPreUnload(MethodVisitor mv) {}


    protected void emitPostUnload(MethodVisitor mv)
    {
        mv.visitMaxs(1, 0);
    }

    protected void addLeadingMembers(ClassVisitor cv) {}

    protected void addTrailingMembers(ClassVisitor cv) {}
}
