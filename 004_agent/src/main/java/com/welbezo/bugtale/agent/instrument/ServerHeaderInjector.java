/*
 * Emits server-side bytecode around handling a request. emitServerMatch counts the call, reads the
 * request header through a CodeEmitter and, when the header equals KH.gsuk's value, sets the
 * current thread's cycle field to -1. emitServerCheck writes a response header when the cycle is
 * positive and writeResponseHeader is set, resets the cycle to 0, and decrements the counter. The
 * server calls counter is incremented in emitServerMatch and decremented in emitServerCheck, so
 * the two must be emitted as a pair.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class ServerHeaderInjector extends TransformProvider {

    protected final int emitServerMatch(MethodVisitor mv, int stackSize, CodeEmitter siteEmitter) {
        int currentStackSize = stackSize;

        Label continueLabel = new Label();

        // The increment comes before the compare, so the compare sees this call already counted;
        // the compare rule itself lives in InsnHelper.
        currentStackSize = InsnHelper.emitFieldIncrement(mv, currentStackSize, RuntimeField.CyderServerCallsCount);
        currentStackSize = InsnHelper.emitCompareBranch(mv, currentStackSize, continueLabel, RuntimeField.CyderServerCallsCount);
        // emitRequestCheck must leave the header value on the stack for the equality test, or jump
        // to continueLabel with nothing pushed.
        currentStackSize = siteEmitter.emitRequestCheck(mv, currentStackSize, continueLabel);

        if (computeFrames) {
            currentStackSize = InsnHelper.appendObjectToPrint(mv, currentStackSize, "Cyder (server): found this value on request: X-Takipi-SN = ");
        }

        // Cyder mode goes on only when the request header equals our own key
        currentStackSize++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
        currentStackSize++;
        // SWAP puts KH.gsuk's value beneath the header, so equals is called on that value with the
        // header as argument. A null header therefore yields false, not an exception.
        mv.visitInsn(Opcodes.SWAP);
        currentStackSize++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
        currentStackSize++;
        mv.visitJumpInsn(Opcodes.IFEQ, continueLabel);

        currentStackSize += InsnHelper.emitCurrentThread(mv);
        currentStackSize++;
        // emitServerResponse acts only on positive values, so -1 on its own leads to no response
        // header.
        mv.visitLdcInsn((long) -1L);
        currentStackSize += InsnHelper.emitPutField(mv, RuntimeField.CyderCycle);

        if (computeFrames) {
            currentStackSize = InsnHelper.emitPrintln(mv, currentStackSize, "Cyder (server): Cyder mode on");
        }

        mv.visitLabel(continueLabel);

        return currentStackSize;
    }

    protected final int emitServerCheck(MethodVisitor mv, int stackSize, CodeEmitter responseEmitter, boolean writeResponseHeader, boolean lineNumbers) {
        int currentStackSize = stackSize;

        Label continueLabel = new Label();

        // The response write and the cycle reset are skipped unless the counter compare passes.
        // The decrement after the label runs on both paths, matching emitServerMatch's increment.
        currentStackSize = InsnHelper.emitCompareBranch(mv, currentStackSize, continueLabel, RuntimeField.CyderServerCallsCount);

        if (writeResponseHeader) {
            currentStackSize = emitServerResponse(mv, responseEmitter, currentStackSize);
        }

        currentStackSize = emitCycleOff(currentStackSize, mv);

        if (computeFrames) {
            currentStackSize = InsnHelper.emitPrintln(mv, currentStackSize, "Cyder (server): Cyder mode off");
        }

        mv.visitLabel(continueLabel);

        currentStackSize = InsnHelper.emitFieldDecrement(mv, currentStackSize, RuntimeField.CyderServerCallsCount);

        return currentStackSize;
    }

    /**
     * Stores 0L into the current thread's cycle field; emitServerResponse treats 0 as not positive
     * and writes nothing.
     */
    static int emitCycleOff(int stackSize, MethodVisitor mv) {
        int currentStackSize = stackSize;

        currentStackSize += InsnHelper.emitCurrentThread(mv);
        currentStackSize++;
        mv.visitLdcInsn((long) 0L);
        currentStackSize += InsnHelper.emitPutField(mv, RuntimeField.CyderCycle);

        return currentStackSize;
    }

    protected final int emitServerResponse(MethodVisitor mv, CodeEmitter siteEmitter, int stackSize) {
        int currentStackSize = stackSize;

        Label notFoundLabel = new Label();
        Label addHeaderResponseLabel = new Label();

        // skip unless the cycle value is positive
        currentStackSize += InsnHelper.emitCurrentThread(mv);
        currentStackSize += InsnHelper.emitGetField(mv, RuntimeField.CyderCycle);
        currentStackSize++;
        mv.visitInsn(Opcodes.LCONST_0);
        currentStackSize++;
        // LCMP then IFLE skips when the cycle is 0 or negative, for example the -1 set in
        // emitServerMatch.
        mv.visitInsn(Opcodes.LCMP);
        currentStackSize++;
        mv.visitJumpInsn(Opcodes.IFLE, addHeaderResponseLabel);

        currentStackSize++;
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/h/KH", "she", "()Ljava/lang/String;", false);
        currentStackSize++;
        // Stack trace: [v] DUP gives [v,v], then LDC and SWAP give [v,"",v], and equals leaves
        // [v,bool]. So "".equals(v) is tested, and when it is true the leftover v is popped at
        // notFoundLabel.
        mv.visitInsn(Opcodes.DUP);
        currentStackSize++;
        mv.visitLdcInsn("");
        currentStackSize++;
        mv.visitInsn(Opcodes.SWAP);
        currentStackSize++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
        currentStackSize++;
        mv.visitJumpInsn(Opcodes.IFNE, notFoundLabel);

        if (computeFrames) {
            currentStackSize = InsnHelper.appendObjectToPrint(mv, currentStackSize, "Cyder (server): put this value on response = ");
        }

        // emitHeaderWrite must consume the value, so both paths reach addHeaderResponseLabel with
        // the stack as it was on entry.
        currentStackSize = siteEmitter.emitHeaderWrite(mv, currentStackSize);
        currentStackSize++;
        mv.visitJumpInsn(Opcodes.GOTO, addHeaderResponseLabel);

        mv.visitLabel(notFoundLabel);
        currentStackSize++;
        // Drops the leftover value on the path where it equals the empty string.
        mv.visitInsn(Opcodes.POP);
        mv.visitLabel(addHeaderResponseLabel);

        return currentStackSize;
    }
}
