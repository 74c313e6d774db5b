/*
 * Fills the argument part for filterAndLog_2. It pushes count 2, the two Object parameters from
 * locals 5 and 6, the Throwable from local 7 and three nulls. With emitCall's five values that
 * makes twelve; argSlotsUsed is not read.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * {@code Logger.filterAndLog_2(String, Marker, Level, String, Object, Object, Throwable)}
 */
public final class LogbackDoubleArgFilterEmitter extends LogbackFilterEmitter {

  private LogbackLoggerEmitter owner;
    
  protected LogbackDoubleArgFilterEmitter(LogbackLoggerEmitter owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  protected final int emitArgs(MethodVisitor m, int slot, int argSlotsUsed) {
    slot = owner.emitBoxedInt(m, 2, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 5);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 6);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 7);
    return owner.emitNullArgs(m, 3, slot);
  }
}
