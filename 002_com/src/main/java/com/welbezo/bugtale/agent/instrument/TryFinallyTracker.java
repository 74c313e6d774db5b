package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Tracks instruction offsets to identify try-finally regions
 * in instrumented methods.
 */
public final class TryFinallyTracker extends MethodVisitor {
    private final ArrayList offsets; // Output list of (start, end) offset pairs
    private final Stack handlerStack; // Start offsets of the handlers currently entered
    private final Set handlerIds; // Label IDs of known handler entry points
    private final boolean countInsns; // True to number instructions locally instead of using the given index
    private int state; // One of TryFinallyState values
    private int insnCount; // Running instruction counter (0-based index of current instruction)

    public TryFinallyTracker(ArrayList offsets, boolean countInsns) {
        super(Opcodes.ASM9);
        this.offsets = offsets;
        this.handlerStack = new Stack();
        this.handlerIds = new HashSet();
        this.countInsns = countInsns;
        this.state = TryFinallyState.IDLE;
        this.insnCount = 0;
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        if (type == null) {
            Integer handlerId = handler.getUniqueId();
            handlerIds.add(handlerId);
        }
    }

    @Override
    public void visitLabel(Label label) {
        Integer labelId = label.getUniqueId();
        if (handlerIds.contains(labelId)) {
            state = TryFinallyState.AWAITING_HANDLER;
        }
    }

    @Override
    public void visitPreInsn(int opcode, int insnIndex) {
        int currentIndex = insnIndex;
        if (countInsns) {
            currentIndex = insnCount++;
        }

        if (state == TryFinallyState.AWAITING_HANDLER) {
            handlerStack.push(currentIndex);
            state = TryFinallyState.IN_HANDLER;
        }

        // ATHROW (0xBF) inside a handler marks the end of the finally block
        if (opcode == 191 && state == TryFinallyState.IN_HANDLER) {
            offsets.add(handlerStack.pop());
            offsets.add(currentIndex + 1);
            state = handlerStack.empty() ? TryFinallyState.IDLE : TryFinallyState.IN_HANDLER;
        }
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        if (!handlerStack.empty()) {
            LoggerUtil.error("EHL (RT): Failed to find finally end for "
                    + handlerStack.size() + " handlers.");
        }
    }
}
