/*
 * Ties a JVM local slot (index) to a numbered field (fieldIndex) of a LocalVarRange; emitStore
 * copies that local into the field.
 */
package com.welbezo.bugtale.agent.instrument;

public final class FrameSlotRef {
  final LocalVarRange value;
  private final int index;
  final int fieldIndex;

  public FrameSlotRef(LocalVarRange value, int index, int fieldIndex)
  {
    this.value = value;

    this.index = index;
    this.fieldIndex = fieldIndex;
  }

  public final void emitStore(AddLocalsAdapter mv)
  {
    LocalVarRange lv = this.value;
    int index = this.index;
    int fieldIndex = this.fieldIndex;

    // Loads the range holder from the mapped local numbered by its listIndex, then the slot with
    // the load opcode held in descriptor.flags. This leaves receiver and value on the stack for
    // PUTFIELD (181) on the field named nameInfo followed by fieldIndex.
    mv.visitMappedVarInsn(25, lv.listIndex);
    mv.visitVarInsn(lv.descriptor.flags, index);
    mv.visitFieldInsn(181, lv.descriptor.name, lv.descriptor.nameInfo + fieldIndex, lv.descriptor.descriptorText);
  }
}
