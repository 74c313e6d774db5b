/*
 * Emits a guarded probe: a check of a static boolean flag that jumps to endLabel when the flag is
 * false, then the label with its frame. A frame index splits into a class group (index / 1000) and
 * a field number (index % 1000), so for 2345 the flag is field _$$_OO_Inst345 in class AODI$2
 * under the configured parent path.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class ProbeSupport {
    private static ClassGenerator Support = new AodiFieldGenerator();

    public static int emitInstrumentFlagCheck(MethodVisitor mv, int bytesProcessed, int frameIndex, Label endLabel) {
        if (frameIndex != -1) {
            int pn = frameIndex % 1000;
            int rm = frameIndex / 1000;
            String rmn = TT.config.parentPath + "/f/AODI$" + rm;
            String fn = "_$$_OO_Inst" + pn;
            // The count rises by one for each instruction emitted, and an index of -1 emits
            // nothing.
            bytesProcessed++;
            // GETSTATIC of the boolean flag, then IFEQ past the probe when it is off
            mv.visitFieldInsn(178, rmn, fn, "Z");
            bytesProcessed++;
            mv.visitJumpInsn(153, endLabel);
        }

        return bytesProcessed;
    }

    public static int emitFrameLabel(MethodVisitor mv, int bytesProcessed, int frameIndex, Label endLabel) {
        if (frameIndex != -1) {
            // Must receive the same endLabel that the flag check jumped to.
            mv.visitLabel(endLabel);
            // F_SAME frame at the jump target
            mv.visitFrame(3, 0, null, 0, null);
        }

        return bytesProcessed;
    }

    public static boolean isEnabled(int frameIndex) {
        return Support.ensureGenerated(frameIndex);
    }
}
