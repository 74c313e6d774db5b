/*
 * Adds methodKey to the shared set when the visited method declares at least one try-catch block;
 * other methods leave the set unchanged. Because it is a HashSet, a key recorded twice is kept
 * once.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class TryCatchMethodVisitor extends MethodVisitor {
  private final HashSet tryCatchMethods;

  private final String methodKey;
  private boolean hasTryCatch;

  public TryCatchMethodVisitor(MethodVisitor mv, HashSet tryCatchMethods, String methodKey)
  {
    super(458752, mv);

    this.tryCatchMethods = tryCatchMethods;
    this.methodKey = methodKey;
    this.hasTryCatch = false;
  }

  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type)
  {
    super.visitTryCatchBlock(start, end, handler, type);
    this.hasTryCatch = true;
  }

  /**
   * ASM calls visitMaxs after every visitTryCatchBlock, so the decision here covers the whole
   * method; the key is added before delegating.
   */
  public final void visitMaxs(int maxStack, int maxLocals)
  {
    if (this.hasTryCatch) {
      this.tryCatchMethods.add(this.methodKey);
    }
    super.visitMaxs(maxStack, maxLocals);
  }
}
