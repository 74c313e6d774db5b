/*
 * Fills the argument part for filterAndLog_0_Or3Plus in the single-argument layout. It pushes
 * count 0, the Object[] from local 5, a null, the Throwable from local 6 and three nulls, twelve
 * values in all.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * {@code Logger.filterAndLog_0_Or3Plus(String, Marker, Level, String, Object[], Throwable)}
 */
public final class LogbackVarargsFilterEmitter extends LogbackFilterEmitter {

  private LogbackLoggerEmitter owner;
    
  protected LogbackVarargsFilterEmitter(LogbackLoggerEmitter owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  protected final int emitArgs(MethodVisitor m, int slot, int argSlotsUsed) {
    slot = owner.emitBoxedInt(m, 0, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 5);
    slot = owner.emitNullArg(m, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 6);
    return owner.emitNullArgs(m, 3, slot);
  }
}
