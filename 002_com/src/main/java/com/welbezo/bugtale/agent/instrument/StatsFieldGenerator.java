package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class StatsFieldGenerator extends ProxyClassBuilder {

    private final int counterIndex;
    private final String fieldDescriptor;

    public StatsFieldGenerator(String typeName, Object counter) {
        super(typeName);
        fieldDescriptor = new StringBuilder("L").append(typeName).append(";").toString();
        if (counter == null) {
            counterIndex = 0;
            return;
        }
        counterIndex = ((Integer) counter).intValue();
    }

    @Override
    public final void visitInstanceHook(ClassVisitor visitor) {
        visitor.visitField(4106, "dI", fieldDescriptor, null, null);
    }

    @Override
    public final void addExtraMembers(ClassVisitor visitor) {
        MethodVisitor clinit;
        (clinit = visitor.visitMethod(4105, "<clinit>", "()V", null, null)).visitCode();
        clinit.visitTypeInsn(187, name);
        clinit.visitInsn(89);
        clinit.visitMethodInsn(183, name, "<init>", "()V", false);
        clinit.visitFieldInsn(179, name, "dI", fieldDescriptor);
        clinit.visitInsn(177);
        clinit.visitMaxs(2, 0);
        clinit.visitEnd();
    }

    @Override
    public final void emitReturnNull(MethodVisitor visitor) {
        visitor.visitFieldInsn(178, name, "dI", fieldDescriptor);
        visitor.visitInsn(176);
    }

    @Override
    public final void emitMlBody(MethodVisitor visitor) {
        if (counterIndex <= 0 || counterIndex > 1000) {
            return;
        }
        String counterName = new StringBuilder("rSC").append(counterIndex).toString();
        visitor.visitFieldInsn(178, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterName, "I");
        visitor.visitInsn(4);
        visitor.visitInsn(96);
        visitor.visitFieldInsn(179, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterName, "I");
    }

    @Override
    public final void setDefaultMaxs(MethodVisitor visitor) {
        visitor.visitMaxs(2, 0);
    }
}
