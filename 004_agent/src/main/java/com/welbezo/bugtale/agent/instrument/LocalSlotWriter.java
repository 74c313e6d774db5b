/*
 * Emits bytecode that copies one JVM local into its field in a frame holder. It does an ALOAD (25)
 * of the holder from frameValue.slot, then the type's load opcode on the local, then a PUTFIELD
 * (181) to field fieldPrefix plus fieldOffset. frameValue.slot must be set first, since it starts
 * at -1.
 */
package com.welbezo.bugtale.agent.instrument;

public final class LocalSlotWriter {

    final FrameValue frameValue;
    private final int varIndex;
    final int fieldOffset;

    public LocalSlotWriter(FrameValue frameValue, int varIndex, int fieldOffset) {
        this.frameValue = frameValue;
        this.varIndex = varIndex;
        this.fieldOffset = fieldOffset;
    }

    public final void emitStore(LocalVariableAdapter mv) {
        FrameValue frameValue = this.frameValue;
        int varIndex = this.varIndex;
        int fieldOffset = this.fieldOffset;

        mv.emitLocalVar(25, frameValue.slot);
        mv.visitVarInsn(frameValue.type.loadOpcode, varIndex);
        mv.visitFieldInsn(181, frameValue.type.name, frameValue.type.fieldPrefix + fieldOffset, frameValue.type.descriptor);
    }

}
