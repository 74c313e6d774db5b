/*
 * Each wrapped method gains one Object local, declared through AddLocalsAdapter in the constructor
 * and scoped from startLabel to endLabel3. visitCode fills the local before any original
 * instruction, and visitMethodInsn reads it back later. ASM calls visitCode before any
 * instruction, so the local is always set before a replaced call is reached.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Stores the result of a gCF call in a new local at method entry and replaces static calls
 * owned by CHM4RK3R with loads of that local.
 */
public final class FrameInjectingMethodVisitor2 extends AddLocalsAdapter {
  private final Label startLabel;
  private final Label endLabel3;
  private final int frameVarIndex;

  public FrameInjectingMethodVisitor2(MethodVisitor mv, int access, String owner, String name, String descriptor,
      String superName, boolean verify)
  {
    super(mv, access, owner, name, descriptor, superName, verify);

    this.startLabel = new Label();
    this.endLabel3 = new Label();
    addLabel(this.startLabel);
    addLabel(this.endLabel3);

    // addLocal returns the mapped index that every later load and store of this local uses.
    this.frameVarIndex = addLocal("$$_OO_f", "Ljava/lang/Object;", null, this.startLabel, this.endLabel3);
  }

  public final void visitCode()
  {
    super.visitCode();

    // 184 is INVOKESTATIC and 58 is ASTORE, so the returned object lands in the new local before
    // the original body starts.
    super.visitMethodInsn(184, com.welbezo.bugtale.agent.a.tvm.f.v2.F.INTERNAL_NAME, "gCF", "()Ljava/lang/Object;", false);

    super.visitMappedVarInsn(58, this.frameVarIndex);

    // The label comes after the store, so the declared scope begins only once the local holds a
    // value.
    super.visitLabel(this.startLabel);
  }

  public final void visitEnd()
  {
    super.visitLabel(this.endLabel3);
    super.visitEnd();
  }

  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
  {
    // Only the owner decides; name and descriptor are ignored. A single ALOAD matches the stack
    // effect only of calls that take no arguments and return one reference.
    if ((opcode == 184) && (owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0))
    {
      super.visitMappedVarInsn(25, this.frameVarIndex);
    }
    else super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}
