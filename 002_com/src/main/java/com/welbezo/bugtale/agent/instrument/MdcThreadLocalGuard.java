/*
 * Emits bytecode for a Logback MDC adapter method that reads the int field pki$ from the thread
 * local held in the adapter field named at construction, and writes 1 there when it reads 0.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ALOAD;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.GETFIELD;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.IF_ICMPNE;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.PUTFIELD;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class MdcThreadLocalGuard implements LogCallEmitter {
  private final String fieldName;
  private final String fieldDesc;

  public MdcThreadLocalGuard(LogbackMdcPatch l, String n, String d) {
    this.fieldName = n; this.fieldDesc = d;
  }

  // Sets the "pki$" marker on the MDC thread local to 1 when it is still 0
  @Override
  public final int emitPlain(final int sC, final MethodVisitor m) {
    // The count starts at sC and goes up once per emitted step, nine in all, so the caller gets sC
    // + 9; the label is not counted.
    int c = sC;
    // Slot 0 has to hold the adapter instance, so the emitted code fits only an instance method of
    // LogbackMDCAdapter.
    m.visitVarInsn(ALOAD, 0); c++;
    m.visitFieldInsn(GETFIELD, "ch/qos/logback/classic/util/LogbackMDCAdapter", fieldName, fieldDesc); c++;
    // pki$ is accessed as an int field owned by ThreadLocal itself, whatever the declared type of
    // the adapter field.
    m.visitFieldInsn(GETFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I"); c++;
    ASMUtil.visitIntConst(m, 0); final Label l2 = new Label(); c++;
    // IF_ICMPNE jumps past the store whenever the value is already non-zero, e.g. 1, so the write
    // happens only from 0.
    m.visitJumpInsn(IF_ICMPNE, l2); c++;
    m.visitVarInsn(ALOAD, 0); c++;
    m.visitFieldInsn(GETFIELD, "ch/qos/logback/classic/util/LogbackMDCAdapter", fieldName, fieldDesc); c++;
    ASMUtil.visitIntConst(m, 1); c++;
    m.visitFieldInsn(PUTFIELD, Type.getInternalName(ThreadLocal.class), "pki$", "I"); c++;
    m.visitLabel(l2);
    return c;
  }
}
