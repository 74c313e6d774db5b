package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Generates the Inst2$/LmInst$ classes frames call into: per slot a guard flag, $m(frame) hands the frame the
 * slot's instrumentation instance while the flag is set, $dm() is the leaf frame's entry.
 */
public final class DispatchStubGenerator extends RecordingClassGenerator {
    private static final String FRAME = "com/welbezo/bugtale/agent/a/tvm/f/v2/F2";
    private static final String INST = "com/welbezo/bugtale/agent/a/tvm/f/v2/I";

    @Override
    protected final void addFields(ClassVisitor cv, int clazz) {
        String owner = getNamePrefix() + clazz;
        for (int slot = 0; slot < getFieldCount(); slot++) {
            cv.visitField(ACC_PUBLIC | ACC_STATIC, getFieldName() + slot, getFieldDesc(), null, null).visitEnd();

            MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "$m" + slot, "(L" + FRAME + ";)V", null, null);
            Label done = guard(mv, owner, slot);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, FRAME + "$" + InstrumentationUtil.pack(clazz, slot), "instance", "()L" + INST + ";", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, FRAME, "aI", "(L" + INST + ";)V", false);
            end(mv, done, 2, 1);

            mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "$dm" + slot, "()V", null, null);
            end(mv, guard(mv, owner, slot), 1, 0);
        }
    }

    private Label guard(MethodVisitor mv, String owner, int slot) {
        Label done = new Label();
        mv.visitFieldInsn(GETSTATIC, owner, getFieldName() + slot, getFieldDesc());
        mv.visitJumpInsn(IFEQ, done);
        return done;
    }

    private static void end(MethodVisitor mv, Label done, int maxStack, int maxLocals) {
        mv.visitLabel(done);
        mv.visitInsn(RETURN);
        mv.visitMaxs(maxStack, maxLocals);
        mv.visitEnd();
    }

    @Override
    protected final String getNamePrefix() {
        return TT.c.pP + "/f/" + (TT.c.lM ? "LmInst$" : "Inst2$");
    }

    @Override
    protected final String getFieldName() {
        return "$sR";
    }

    @Override
    protected final String getFieldDesc() {
        return "Z";
    }

    @Override
    protected final int getFieldCount() {
        return 4096;
    }
}
