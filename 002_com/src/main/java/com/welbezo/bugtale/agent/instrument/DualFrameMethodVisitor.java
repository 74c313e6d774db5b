package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * First-pass method visitor: feeds the method's instruction offsets, labels, locals and max locals
 * to the locals tables of up to two frame candidates, and at the end files the one to use in the
 * frame map (the second, when given, only while the method calls nothing outside the agent runtime).
 */
public final class DualFrameMethodVisitor extends MethodVisitor {
    private final HashMap frameMap;
    private final StackSlotState primary;
    private final StackSlotState fallback;
    private boolean usePrimary;
    private int localCount;

    public DualFrameMethodVisitor(MethodVisitor mv, HashMap frameMap, StackSlotState primary, StackSlotState fallback,
                                  HashMap messageLog, IM msi) {
        super(Opcodes.ASM9, mv);
        this.frameMap = frameMap;
        this.primary = primary;
        this.fallback = fallback;
        this.usePrimary = fallback == null;
    }

    @Override
    public final void visitPreInsn(int opcode, int offset) {
        super.visitPreInsn(opcode, offset);
        primary.getTracker().advanceOffset();
        if (!usePrimary) {
            fallback.getTracker().advanceOffset();
        }
    }

    @Override
    public final void visitLabel(Label label) {
        super.visitLabel(label);
        primary.getTracker().visitLabel(label);
        if (!usePrimary) {
            fallback.getTracker().visitLabel(label);
        }
    }

    @Override
    public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        super.visitLocalVariable(name, desc, signature, start, end, index);
        primary.getTracker().addLocal(name, desc, start, end, index, localCount);
        if (!usePrimary) {
            fallback.getTracker().addLocal(name, desc, start, end, index, localCount);
        }
        localCount++;
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
        primary.getTracker().updateMaxLocals(maxLocals);
        if (!usePrimary) {
            fallback.getTracker().updateMaxLocals(maxLocals);
        }
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        // a call to anything outside the agent runtime needs the primary frame
        if (!owner.startsWith("com/welbezo/bugtale/agent/a/tvm/")) {
            usePrimary = true;
        }
    }

    @Override
    public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        usePrimary = true;
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        StackSlotState chosen = usePrimary ? primary : fallback;
        frameMap.put(chosen.getKey(), chosen);
    }
}
