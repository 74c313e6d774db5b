/*
 * Drives two frame trackers in parallel over one method, then keeps one of them. Each instruction,
 * label, local variable and max-locals event goes downstream first and then to both trackers. The
 * secondary MethodFrameInfo drops out once the method calls anything outside
 * com/welbezo/bugtale/agent/a/tvm/ or uses invokedynamic, and visitEnd stores the surviving info
 * in the shared results map.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public final class DualPathMethodVisitor extends MethodVisitor {
  /**
   * Output map filled by visitEnd under MethodFrameInfo.getKey(); an entry with the same key
   * replaces the earlier one.
   */
  private final HashMap results;
  private final MethodFrameInfo primary;
  private final MethodFrameInfo secondary;
  /**
   * True from the start when no secondary is given; once set it is never cleared, so the secondary
   * can drop out but not return.
   */
  private boolean primaryOnly;

  public DualPathMethodVisitor(
      MethodVisitor mv,
      HashMap results,
      MethodFrameInfo primary,
      MethodFrameInfo secondary) {
    super(Opcodes.ASM7, mv);
    this.results = results;
    this.primary = primary;
    this.secondary = secondary;
    this.primaryOnly = secondary == null;
  }

  @Override
  public final void visitPreInsn(int index, int line) {
    super.visitPreInsn(index, line);
    primary.frameTracker.onInstruction();
    if (!primaryOnly) {
      secondary.frameTracker.onInstruction();
    }
  }

  @Override
  public final void visitLabel(Label l) {
    super.visitLabel(l);
    primary.frameTracker.visitLabel(l);
    if (!primaryOnly) {
      secondary.frameTracker.visitLabel(l);
    }
  }

  @Override
  public final void visitLocalVariable(
      String name, String desc, String signature, Label start, Label end, int index) {
    super.visitLocalVariable(name, desc, signature, start, end, index);
    primary.frameTracker.addLocalVariable(name, desc, start, end, index);
    if (!primaryOnly) {
      secondary.frameTracker.addLocalVariable(name, desc, start, end, index);
    }
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(maxStack, maxLocals);
    primary.frameTracker.setMaxLocals(maxLocals);
    if (!primaryOnly) {
      secondary.frameTracker.setMaxLocals(maxLocals);
    }
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    // A call to java/lang/String, for example, flips primaryOnly, while a call to a class under
    // a/tvm leaves it unchanged.
    if (!owner.startsWith("com/welbezo/bugtale/agent/a/tvm/")) {
      this.primaryOnly = true;
    }
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String desc, Handle bsm, Object... bsmArgs) {
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    this.primaryOnly = true;
  }

  @Override
  public final void visitEnd() {
    super.visitEnd();
    // The secondary wins only if it was supplied and no disqualifying call or invokedynamic
    // appeared anywhere in the method.
    if (primaryOnly) {
      results.put(primary.getKey(), primary);
    } else {
      results.put(secondary.getKey(), secondary);
    }
  }
}
