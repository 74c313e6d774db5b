/*
 * Emits one log4j 1 call site from its local slots. emitLevel pushes the Priority's toInt.
 * emitCall pushes a timestamp, the message, the Category in local 0, the Priority, and the
 * Throwable or null, then pads with nulls to twelve values.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class Log4jPriorityEmitter implements LogEmitter {

  private Log4jCategoryEmitter owner;
  private String levelFieldName;
  private int messageSlot;
  private int throwableSlot;
  private int prioritySlot;

  protected Log4jPriorityEmitter(Log4jCategoryEmitter owner, String levelFieldName, int messageSlot, int throwableSlot, int prioritySlot) {
    this.owner = owner;
    this.levelFieldName = levelFieldName;
    this.messageSlot = messageSlot;
    this.throwableSlot = throwableSlot;
    this.prioritySlot = prioritySlot;
  }
  
  @Override
  public final int emitLevel(MethodVisitor m, int slot) {
    slot = loadPriority(m, slot);
    slot++;
    m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Priority", "toInt", "()I", false);
    return slot;
  }
  
  @Override
  public final int emitCall(MethodVisitor m, int slot) {
    final int startSlot = slot;
    slot = owner.emitCurrentTimeMillis(m, slot);
    slot = owner.emitLoadVar(m, messageSlot, slot);
    slot = loadPriority(m, owner.emitLoadVar(m, 0, slot));
    slot = (this.throwableSlot != -1)? owner.emitLoadVar(m, throwableSlot, slot) : owner.emitNullArg(m, slot);
    // The timestamp costs two instructions but leaves one value, hence the minus one. Steps
    // 2+1+1+1+1 = 6 give five values, so seven nulls follow.
    final int slotsUsed = slot - startSlot - 1;
    slot = owner.emitNullArgs(m, 12 - slotsUsed, slot);
    return slot;
  }

  /**
   * A Priority held in a local takes precedence; otherwise the static Priority field named
   * levelFieldName is read.
   */
  private int loadPriority(MethodVisitor m, int slot) {
    if(this.prioritySlot != -1)
      return owner.emitLoadVar(m, prioritySlot, slot);
    else {
      slot++;
      m.visitFieldInsn(Opcodes.GETSTATIC, "org/apache/log4j/Priority", levelFieldName, "Lorg/apache/log4j/Priority;");
      return slot;
    }
  }
}
