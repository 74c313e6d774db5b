/*
 * Supplies the level and argument values for a log4j 2 call site, emitting them through the
 * helpers of its Log4j2LoggerEmitter. emitLevel treats local 2 as a Level and pushes its intLevel.
 * emitCall pushes a timestamp, locals 0, 3, 2 and 4, the throwable flag, a count and the
 * arguments, then pads with nulls to twelve values.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class Log4jLevelEmitter implements LogEmitter {
    
  private final boolean withThrowable, usesArray;
  private final int argCount;

  private Log4j2LoggerEmitter next;

  protected Log4jLevelEmitter(Log4j2LoggerEmitter next, boolean isThrowable, boolean isArray, int argCount) {
    this.next = next;
    this.withThrowable = isThrowable;
    this.usesArray = isArray;
    this.argCount = argCount;
  }

  @Override
  public final int emitLevel(MethodVisitor m, int slot) {
    slot++; m.visitVarInsn(Opcodes.ALOAD, 2);
    slot++; m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level", "intLevel", "()I", false);
    return slot;
  }
    
  @Override
  public final int emitCall(MethodVisitor m, int slot) {
    slot = next.emitCurrentTimeMillis(m, slot);
    slot = next.emitLoadVar(m, 0, slot);
    slot = next.emitLoadVar(m, 3, slot);
    slot = next.emitLoadVar(m, 2, slot);
    slot = next.emitLoadVar(m, 4, slot);
    slot = next.emitFlagArg(m, 5, withThrowable, slot);

    // Six values so far: the Long timestamp, four locals and the flag argument.
    int slotsUsed = 6;
    // The array form pushes -1 as the count and then the array in local 5, which makes eight
    // values followed by four nulls.
    if(usesArray) {
      slotsUsed++; slot = next.emitBoxedInt(m, -1, slot);
      slotsUsed++; slot++; m.visitVarInsn(Opcodes.ALOAD, 5);
    } else {
      // Capped at five. argCount 2 gives 6+1+2 = 9 values and three nulls; argCount 7 gives twelve
      // values and no nulls.
      final int emitCount = Math.min(argCount, 5);
      slotsUsed++; slot = next.emitBoxedInt(m, emitCount, slot);
      for(int i = 0; i < emitCount; i++) {
        slotsUsed++;  slot++; m.visitVarInsn(Opcodes.ALOAD, 5 + i);
      }
    }
    return next.emitNullArgs(m, 12 - slotsUsed, slot);
  }
}
