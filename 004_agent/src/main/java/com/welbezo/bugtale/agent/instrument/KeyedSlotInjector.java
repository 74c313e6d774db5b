/*
 * At method entry, saves the current thread's TwoFaceNoThrow flag into a local slot and sets the
 * flag to true. On the flag callback it writes the saved value back. The slot comes from a map
 * keyed by name plus descriptor and is kept in slotIndex. emitForFlag therefore depends on
 * emitForSignature having matched for the same method.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

/**
 * Emitter that keeps the TwoFaceNoThrow flag in a local slot chosen per method.
 */
public final class KeyedSlotInjector implements LogCallEmitter {

    private Map slotMap;
    private int slotIndex;

    public KeyedSlotInjector(Map slotMap) {
        this.slotMap = slotMap;
        this.slotIndex = -1;
    }

    @Override
    public final int emitForSignature(int instructionLiteral, MethodVisitor mv2, String methodName, String methodDesc) {
        String methodKey = methodName + methodDesc;
        Integer markerId = (Integer) this.slotMap.get(methodKey);
        // A missing key or -1 emits nothing and returns the offset unchanged. Otherwise the slot
        // is the stored value plus one, so 4 gives slot 5.
        if (markerId != null && !markerId.equals(-1)) {
            this.slotIndex = markerId + 1;
            // emit twoface site -> local slot assignment
            int offset = instructionLiteral;
            offset += ProbeCodegen.emitCurrentThread(mv2);
            offset += 1;
            // DUP keeps one thread reference for the later write of true, while the other feeds
            // the read whose result ISTORE saves.
            mv2.visitInsn(89);
            offset += ProbeCodegen.emitGetThreadField(mv2, ContextField.TwoFaceNoThrow);
            offset += 1;
            mv2.visitVarInsn(54, this.slotIndex);
            offset += 1;
            ASMUtil.visitBoolConst(mv2, true);
            offset += ProbeCodegen.emitPutThreadField(mv2, ContextField.TwoFaceNoThrow);
            return offset;
        }
        return instructionLiteral;
    }

    @Override
    public final int emitForFlag(int instructionLiteral, MethodVisitor mv2, boolean token) {
        int offset = instructionLiteral;
        offset += ProbeCodegen.emitCurrentThread(mv2);
        offset += 1;
        mv2.visitVarInsn(21, this.slotIndex);
        offset += ProbeCodegen.emitPutThreadField(mv2, ContextField.TwoFaceNoThrow);
        return offset;
    }
}
