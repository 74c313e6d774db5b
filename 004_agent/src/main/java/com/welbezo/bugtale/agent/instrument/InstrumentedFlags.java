package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.concurrent.ConcurrentHashMap;

public final class InstrumentedFlags {
    public static ConcurrentHashMap registry = new ConcurrentHashMap();

    public static final String FRAME_DESCRIPTOR;
    private static ClassGenerator generator;

    static {
        new ConcurrentHashMap();
        StringBuilder sb = new StringBuilder("(L");
        sb.append(F.INTERNAL_NAME);
        sb.append(";)V");
        FRAME_DESCRIPTOR = sb.toString();
        generator = new SlotFlagGenerator();
    }

    public static int slot(int flatIndex) {
        return flatIndex % 4096;
    }

    public static int encode(int classIndex, int slotIndex) {
        return (classIndex << 12) + slotIndex;
    }

    public static String generatedClassName(int flatIndex) {
        int classIndex = flatIndex / 4096;
        StringBuilder sb = new StringBuilder();
        sb.append(TT.config.parentPath + "/f/Inst$");
        sb.append(classIndex);
        String className = sb.toString();
        if (generator.ensureGenerated(classIndex)) {
            return className;
        }
        return null;
    }

    public static void addInstrumentedField(ClassVisitor cv) {
        cv.visitField(4106, "$$_OO_instrumented", "Z", null, 0);
    }

    public static void emitInstrumentedCheck(MethodVisitor mv, int flatIndex,
            String instanceType, String frameBare) {
        Label l0 = new Label();

        mv.visitFieldInsn(178, instanceType, "$$_OO_instrumented", "Z");
        mv.visitJumpInsn(153, l0);
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(184, frameBare, "instance",
                "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", false);
        mv.visitMethodInsn(182, F.INTERNAL_NAME, "aI",
                "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V", false);
        mv.visitLabel(l0);
    }
}
