/*
 * Emits a bytecode guard: when the receiver's tlm field is non-null and the pki$ field of tlm,
 * cast to ThreadLocalMap, is 0, it sets pki$ to 2. The caller passes a running instruction count
 * and gets it back advanced by one per emitted instruction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class Log4jThreadLocalCopy implements LogCallEmitter {
  @Override
  public final int emitPlain(int i, MethodVisitor mv) {
    // Each i++ pairs with exactly one emitted instruction and the label adds none, so these 14
    // instructions turn an input of 5 into 19.
    i++;
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
    Label label1;
    i++;
    // Both the null test and the pki$ comparison jump to label1, skipping the store.
    mv.visitJumpInsn(Opcodes.IFNULL, label1 = new Label());
    i++;
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
    i++;
    mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/log4j/helpers/ThreadLocalMap");
    i++;
    mv.visitFieldInsn(
        Opcodes.GETFIELD, Type.getInternalName(ThreadLocal.class), "pki$", Type.INT_TYPE.toString());
    i++;
    ASMUtil.visitIntConst(mv, 0);
    i++;
    mv.visitJumpInsn(Opcodes.IF_ICMPNE, label1);
    i++;
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    i++;
    mv.visitFieldInsn(Opcodes.GETFIELD, "org/apache/log4j/MDC", "tlm", "Ljava/lang/Object;");
    i++;
    mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/log4j/helpers/ThreadLocalMap");
    i++;
    ASMUtil.visitIntConst(mv, 2);
    i++;
    mv.visitFieldInsn(
        Opcodes.PUTFIELD, Type.getInternalName(ThreadLocal.class), "pki$", Type.INT_TYPE.toString());
    mv.visitLabel(label1);
    return i;
  }

  protected Log4jThreadLocalCopy(Log4jMdcTransform source) {}
}
