/*
 * Counts the visitPreInsn callbacks of one method and, when the method ends, adds its key to a
 * shared set if the count is within maxInsns.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class InsnCountingMethodVisitor extends MethodVisitor {
    private final int maxInsns;
    private final String methodKey;
    private final HashSet collected;
    private int insnCount;

    public InsnCountingMethodVisitor(MethodVisitor mv, int maxInsns, String methodKey, HashSet collected) {
        super(Opcodes.ASM7, mv);
        this.maxInsns = maxInsns;
        this.methodKey = methodKey;
        this.collected = collected;
        this.insnCount = 0;
    }

    @Override
    public final void visitPreInsn(int opcode, int agodiIndex) {
        super.visitPreInsn(opcode, agodiIndex);
        insnCount++;
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        // The bound is inclusive: with maxInsns 10, a method with ten callbacks is collected and
        // one with eleven is not; a method with no callbacks is collected too.
        if (insnCount <= maxInsns) {
            collected.add(methodKey);
        }
    }
}
