/*
 * Caches the result of one static call in a new local at method entry, then replaces every later
 * INVOKESTATIC whose owner equals CHM4RK3R.INTERNAL_NAME with a load of that local. TT.c.lM picks
 * the variant. When it is set, an int from LTF.getStackPointer is stored with ISTORE and read back
 * with ILOAD. Otherwise an Object from F.gCF is stored with ASTORE and read back with ALOAD.
 * Because the constructor, visitCode and visitMethodInsn each read the flag, it has to stay the
 * same while one method is visited. The local's range runs from a label placed after the store to
 * a label placed at visitEnd.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ALOAD;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASTORE;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ILOAD;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.INVOKESTATIC;
import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ISTORE;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class FrameSwapMethodVisitor extends LocalsTrackingAdapter {
  private final int stateLocal;
  private final Label startLabel2;
  private final Label endLabel;

  public FrameSwapMethodVisitor(MethodVisitor m, int access, String className, String name,
      String desc, final String superName, final boolean verbose,
      final IM s) {
    super(m, access, className, name, desc, superName, verbose, s);

    this.startLabel2 = new Label();
    this.endLabel = new Label();

    // Both labels are handed to markLabel before addLocal is given them as the new local's start
    // and end.
    markLabel(startLabel2);
    markLabel(endLabel);

    if (TT.c.lM) {
      this.stateLocal = this.addLocal("$$_OO_f", "I", null, startLabel2, endLabel);
    } else {
      this.stateLocal = this.addLocal("$$_OO_f", "Ljava/lang/Object;", null,
          startLabel2, endLabel);
    }
  }

  @Override
  public final void visitCode() {
    super.visitCode();
    if (TT.c.lM) {
      super.visitMethodInsn(INVOKESTATIC, "com/welbezo/bugtale/agent/frames/v2/LTF", "getStackPointer", "()I", false);
      super.visitLocalInsn(ISTORE, this.stateLocal);
    } else {
      super.visitMethodInsn(INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/F", "gCF", "()Ljava/lang/Object;",
          false);
      super.visitLocalInsn(ASTORE, stateLocal);
    }
    // The start label follows the store, so the local's range begins only once it holds a value.
    super.visitLabel(startLabel2);
  }

  @Override
  public final void visitEnd() {
    super.visitLabel(endLabel);
    super.visitEnd();
  }

  @Override
  public final void visitMethodInsn(int opCode, String owner, String name, String desc, boolean itf) {
    // Any INVOKESTATIC on that owner is replaced whatever its name or descriptor; nothing pops
    // call arguments, so the replaced calls are expected to take none.
    if (opCode == INVOKESTATIC && isFrameHelperOwner(owner)) {
      // Replace the call with our stored local
      if (TT.c.lM) {
        super.visitLocalInsn(ILOAD, stateLocal);
      } else {
        super.visitLocalInsn(ALOAD, stateLocal);
      }
    } else {
      super.visitMethodInsn(opCode, owner, name, desc, itf);
    }
  }

  private static boolean isFrameHelperOwner(final String owner) {
    // compareTo returning 0 means the two strings are equal.
    if (owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0)
      return true;
    return false;
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // The 1 matches the single value the entry call pushes before it is stored.
    method.ensureStackAddition(1);
    super.visitMaxs(maxStack, maxLocals);
  }
}
