/*
 * Fills the argument part for filterAndLog_1. It pushes count 1, the Object from local 5, a null
 * in the second-argument position, the Throwable from local 6 and three nulls. With emitCall's
 * five values that makes twelve.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * {@code Logger.filterAndLog_1(String, Marker, Level, String, Object, Throwable)}
 */
public final class LogbackSingleArgFilterEmitter extends LogbackFilterEmitter {

  private LogbackLoggerEmitter owner;
    
  protected LogbackSingleArgFilterEmitter(LogbackLoggerEmitter owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  protected final int emitArgs(MethodVisitor m, int slot, int argSlotsUsed) {
    slot = owner.emitBoxedInt(m, 1, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 5);
    slot = owner.emitNullArg(m, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 6);
    return owner.emitNullArgs(m, 3, slot);
  }
}
