/*
 * Emits a guard on the receiver's LogbackMDCAdapter field named at construction: if that
 * thread-local's pki$ field is 0, it is set to 1. The field name and descriptor differ between the
 * two Logback layouts LogbackMdcTransform picks from.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class LogbackMdcInstructions implements LogCallEmitter {
  private final String fieldName;
  private final String fieldType;

  public LogbackMdcInstructions(LogbackMdcTransform source, String name, String type) {
    this.fieldName = name;
    this.fieldType = type;
  }

  @Override
  public final int emitPlain(int i, MethodVisitor mv) {
    Label label1;
    // One i++ per emitted instruction, nine in all, so an input of 5 returns 14; unlike the log4j
    // emitter, the field is read with no null test.
    i++;
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, "ch/qos/logback/classic/util/LogbackMDCAdapter", this.fieldName, this.fieldType);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, Type.getInternalName(ThreadLocal.class), "pki$", Type.INT_TYPE.toString());
    i++;
    ASMUtil.visitIntConst(mv, 0);
    i++;
    mv.visitJumpInsn(Opcodes.IF_ICMPNE, label1 = new Label());
    i++;
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, "ch/qos/logback/classic/util/LogbackMDCAdapter", this.fieldName, this.fieldType);
    i++;
    ASMUtil.visitIntConst(mv, 1);
    i++;
    mv.visitFieldInsn(Opcodes.PUTFIELD, Type.getInternalName(ThreadLocal.class), "pki$", Type.INT_TYPE.toString());
    mv.visitLabel(label1);
    return i;
  }
}
