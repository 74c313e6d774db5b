/*
 * Emits bytecode that, at method entry, stores a start value in a long local. At each flagged
 * point it computes the elapsed difference and calls CRH.h with that difference and key when the
 * difference is at least key. Both emit methods return the incoming line counter advanced by one
 * per emitted instruction; labels are not counted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.CRH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ContextKeyEmitter implements LogCallEmitter {

    private final long key;
    private final int localIndex;

    public ContextKeyEmitter(final long key, final int localIndex) {
        this.key = key;
        // The stored slot is one past the given index, and a long takes two slots. With index 4,
        // the start value uses slots 5 and 6 and the elapsed value uses slots 7 and 8.
        this.localIndex = localIndex + 1;
    }

    @Override
    public final int emitForSignature(int initialLine, MethodVisitor mv, String className, String methodName) {

        int line = initialLine;

        line += InsnHelper.emitCurrentTimeMillis(mv);
        line++;

        mv.visitVarInsn(Opcodes.LSTORE, localIndex);

        return line;
    }

    @Override
    public final int emitForFlag(int initialLine, MethodVisitor mv, boolean entryPoint) {

        int line = initialLine;

        int timeVarIndex = localIndex + 2;

        line += InsnHelper.emitCurrentTimeMillis(mv);
        line++;
        mv.visitVarInsn(Opcodes.LLOAD, localIndex);
        line++;
        mv.visitInsn(Opcodes.LSUB);
        line++;
        mv.visitVarInsn(Opcodes.LSTORE, timeVarIndex);

        Label endLabel = new Label();

        // CRH.h is only called when the elapsed value is not below key.
        line++;
        mv.visitVarInsn(Opcodes.LLOAD, timeVarIndex);
        line++;
        mv.visitLdcInsn(Long.valueOf(key));
        line++;
        mv.visitInsn(Opcodes.LCMP);
        line++;
        // With key 500 and an elapsed 700, LCMP pushes 1, so IFLT falls through to the call; an
        // elapsed 300 pushes -1 and jumps past it.
        mv.visitJumpInsn(Opcodes.IFLT, endLabel);

        line++;
        mv.visitVarInsn(Opcodes.LLOAD, timeVarIndex);
        line++;
        mv.visitLdcInsn(Long.valueOf(key));

        line++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(CRH.class), "h",
                "(JJ)Ljava/lang/String;",
                false);

        line++;
        // The returned String is discarded so the stack is empty again at endLabel.
        mv.visitInsn(Opcodes.POP);

        mv.visitLabel(endLabel);

        return line;
    }
}
