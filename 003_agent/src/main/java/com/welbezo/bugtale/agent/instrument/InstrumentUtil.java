package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class InstrumentUtil {
    private static RecordingClassGenerator aodiClassGenerator = new NoOpInstrumenter();

    /**
     * Emits a jump to continueLabel while the AODI flag is false and returns
     * the instruction count increased by the emitted instructions.
     */
    public static int emitGuard(MethodVisitor mv, int insnCount, int aodiMode, Label continueLabel) {
        int count = insnCount;
        if (aodiMode != -1) {
            int level = aodiMode % 1000;
            int clazz = aodiMode / 1000;
            String owner = ClassTransformer.CONFIG.parentPath + "/f/AODI$" + clazz;
            String fieldName = "_$$_OO_Inst" + level;
            count++;
            mv.visitFieldInsn(GETSTATIC, owner, fieldName, "Z");
            count++;
            mv.visitJumpInsn(IFEQ, continueLabel);
        }
        return count;
    }

    public static int emitGuardLabel(MethodVisitor mv, int insnCount, int aodiMode, Label continueLabel) {
        if (aodiMode != -1) {
            mv.visitLabel(continueLabel);
            mv.visitFrame(F_SAME, 0, null, 0, null);
        }

        return insnCount;
    }

    public static boolean isEnabled(int classIndex) {
        return aodiClassGenerator.ensureGenerated(classIndex);
    }
}
