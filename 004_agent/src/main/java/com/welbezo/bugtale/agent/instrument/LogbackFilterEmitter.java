/*
 * Shared part of the three Logback filterAndLog emitters. Their descriptors put the Logger in
 * local 0, the Marker in 2, the Level in 3 and the format string in 4. emitLevel pushes the
 * Level's toInt. emitCall pushes a timestamp, the Level, format, Logger and Marker, then lets
 * emitArgs add the rest.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

abstract class LogbackFilterEmitter implements LogEmitter {

  private LogbackLoggerEmitter owner;
    
  protected LogbackFilterEmitter(LogbackLoggerEmitter owner) {
    this.owner = owner;
  }
  
  @Override
  public final int emitCall(MethodVisitor m, int slot) {
    slot = owner.emitCurrentTimeMillis(m, slot);
    slot = loadLoggerAndMarker(m, slot);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 4);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 0);
    slot++; m.visitVarInsn(Opcodes.ALOAD, 2);
    // Five values are on the stack at this point, matching the 5 passed in.
    return emitArgs(m, slot, 5);
  }
  
  @Override
  public final int emitLevel(MethodVisitor m, int slot) {
    slot = loadLoggerAndMarker(m, slot);
    slot++;
    m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "ch/qos/logback/classic/Level", "toInt", "()I", false);
    return slot;
  }

  /**
   * Loads only local 3, the Level parameter.
   */
  private static int loadLoggerAndMarker(MethodVisitor m, int slot) {
    slot++; m.visitVarInsn(Opcodes.ALOAD, 3);
    return slot;
  }
    
  protected abstract int emitArgs(MethodVisitor m, int slot, int argSlotsUsed);
}
