package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class BranchEmitter {

    private static RecordingClassGenerator defaultProbeNames = new ProbeFieldNames();

    public static int emitGuardEnter(MethodVisitor mv, int s, int branchId, Label target, int probeLocal) {
        if (branchId == -1) {
            return s;
        }
        int s2 = s;
        if (probeLocal >= 0) {
            s2++;
            mv.visitInsn(Opcodes.ICONST_0);
            s2++;
            mv.visitVarInsn(Opcodes.ISTORE, probeLocal);
        }
        int s3 = emitProbeCall(mv, s2, branchId, target);
        if (probeLocal >= 0) {
            s3++;
            mv.visitInsn(Opcodes.ICONST_1);
            s3++;
            mv.visitVarInsn(Opcodes.ISTORE, probeLocal);
        }
        return s3;
    }

    public static int emitGuardExit(MethodVisitor mv, int s, int branchId, Label exitLabel, int probeLocal) {
        if (branchId == -1) {
            return s;
        }
        int s2 = emitProbeCall(mv, s, branchId, exitLabel);
        if (probeLocal >= 0) {
            s2++;
            mv.visitVarInsn(Opcodes.ILOAD, probeLocal);
            s2++;
            mv.visitJumpInsn(Opcodes.IFEQ, exitLabel);
        }
        return s2;
    }

    public static int emitProbeCall(MethodVisitor mv, int s, int branchId, Label exitLabel) {
        int s2 = s;
        if (branchId != -1) {
            int fieldIndex = branchId % 1000;
            int classIndex = branchId / 1000;
            String className = TT.c.pP + '/' + "f/AODI2$" + classIndex;
            String fieldName = "_$$_OO_Inst" + fieldIndex;
            s2++;
            mv.visitFieldInsn(Opcodes.GETSTATIC, className, fieldName, "Z");
            s2++;
            mv.visitJumpInsn(Opcodes.IFEQ, exitLabel);
        }
        return s2;
    }

    public static int emitLabelWithFrame(MethodVisitor mv, int s, int branchId, Label target, IC classInfo) {
        if (branchId != -1) {
            mv.visitLabel(target);
            if (classInfo.shouldGenerateFrame()) {
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            }
        }
        return s;
    }

    public static boolean shouldInstrument(int branchId) {
        return defaultProbeNames.ensureRecordingClass(branchId);
    }

}
