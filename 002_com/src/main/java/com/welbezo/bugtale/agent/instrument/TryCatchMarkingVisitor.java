/*
 * Passes every event on unchanged and adds the method key to the shared set when the method
 * declared at least one try/catch block. The key is added at visitMaxs, once all of the method's
 * try/catch blocks have been seen.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class TryCatchMarkingVisitor extends MethodVisitor {
  private final HashSet tryCatchMethods;
  private boolean hasTryCatch;
  private final String methodKey;

  public TryCatchMarkingVisitor(MethodVisitor m, final HashSet l,
      final String methodKey, final IM i) {
    super(ASM9, m);
    this.tryCatchMethods = l;
    this.methodKey = methodKey;
    this.hasTryCatch = false;
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    // Set after forwarding; any number of blocks leads to the same single set entry.
    this.hasTryCatch = true;
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // A method visited without a visitMaxs call is never added, and a key that is already present
    // stays a single entry.
    if (this.hasTryCatch)
      this.tryCatchMethods.add(this.methodKey);
    super.visitMaxs(maxStack, maxLocals);
  }
}
