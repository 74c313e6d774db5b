/*
 * Emits bytecode for outgoing HTTP client calls. Before a request is sent, it sets a header to the
 * value of KH.gsuk. After a response arrives, it reads that header back, passes a non-null value
 * to KH.h and removes the header. Subclasses supply the site-specific set, read and remove
 * sequences through the three abstract hooks. Each emitter passes an estimated stack size through
 * every helper and returns the new value. emitResponseCheck always ends with a decrement of the
 * client calls counter, so any code that increments that counter must pair with it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.KH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class HeaderInjector extends MethodProvider {

    /**
     * With lineNumbers true, the header set is guarded: the client calls counter is incremented
     * and compared, and the branch to continueLabel follows InsnHelper's rule. With lineNumbers
     * false, the set runs unguarded.
     */
    protected final int emitRequestCheck(MethodVisitor mv, int stackSize, boolean lineNumbers) {
        int currentStackSize = stackSize;
        Label continueLabel = new Label();

        if (lineNumbers) {
            InsnHelper.emitCompareBranch(mv, InsnHelper.emitFieldIncrement(mv, currentStackSize, RuntimeField.CyderClientCallsCount), continueLabel, RuntimeField.CyderClientCallsCount);
        }

        currentStackSize = emitHeaderSet(mv, currentStackSize, continueLabel);

        // Emitted only when computeFrames is set: it fetches KH.gsuk's value, prints it with a
        // label through InsnHelper, then pops one value.
        if (computeFrames) {
            currentStackSize++;
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
            currentStackSize = InsnHelper.appendObjectToPrint(mv, currentStackSize, "Cyder (client): put this header on request X-Takipi-SN = ");
            currentStackSize++;
            mv.visitInsn(Opcodes.POP);
        }

        // The guard skip, emitHeaderSet's own skip and the fall-through path all meet here.
        mv.visitLabel(continueLabel);
        return currentStackSize;
    }

    /**
     * The header is read and acted on only when lineNumbers is false, but the counter decrement at
     * the end is emitted for both values.
     */
    protected final int emitResponseCheck(MethodVisitor mv, int stackSize, boolean lineNumbers) {
        int currentStackSize = stackSize;

        if (!lineNumbers) {
            Label continueLabel = new Label();

            // emitHeaderRead may also jump to continueLabel, with nothing pushed, when the headers
            // it reads are absent.
            currentStackSize = InsnHelper.emitCompareBranch(mv, currentStackSize, continueLabel, RuntimeField.CyderClientCallsCount);
            currentStackSize = emitHeaderRead(mv, currentStackSize, continueLabel);

            if (computeFrames) {
                currentStackSize = InsnHelper.appendObjectToPrint(mv, currentStackSize, "Cyder (client): found this value on response = ");
            }

            // a found value is handed to KH.h and the header removed; a null value is dropped
            currentStackSize++;
            Label noHeaderToRemoveLabel = new Label();
            // DUP keeps two copies of the header value. IFNULL consumes one; KH.h consumes the
            // other on the non-null path, and the POP below drops it on the null path.
            mv.visitInsn(Opcodes.DUP);
            currentStackSize++;
            mv.visitJumpInsn(Opcodes.IFNULL, noHeaderToRemoveLabel);

            currentStackSize++;
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(KH.class), "h", "(Ljava/lang/String;)V", false);

            currentStackSize = emitHeaderRemove(mv, currentStackSize);
            currentStackSize++;
            mv.visitJumpInsn(Opcodes.GOTO, continueLabel);

            mv.visitLabel(noHeaderToRemoveLabel);
            currentStackSize++;
            mv.visitInsn(Opcodes.POP);

            // Each path that arrives here has popped everything it pushed since the read, which
            // the shared label requires.
            mv.visitLabel(continueLabel);
        }

        currentStackSize = InsnHelper.emitFieldDecrement(mv, currentStackSize, RuntimeField.CyderClientCallsCount);
        return currentStackSize;
    }

    /**
     * The implementation must leave the stack as it found it. It may jump to continueLabel to skip
     * the set.
     */
    abstract protected int emitHeaderSet(MethodVisitor mv, int stackSize, Label continueLabel);
    /**
     * The implementation must leave the header value, possibly null, on the stack, or jump to
     * continueLabel with nothing pushed.
     */
    abstract protected int emitHeaderRead(MethodVisitor mv, int stackSize, Label continueLabel);
    abstract protected int emitHeaderRemove(MethodVisitor mv, int stackSize);
}
