package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.CH;
import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * ASM MethodVisitor that instruments catch/finally blocks to report handled exceptions.
 *
 * <p>At the first instruction of each catch/finally block, inserts code to:
 *
 * <ol>
 *   <li>Duplicate the caught exception on stack
 *   <li>Push the result of CHM4RK3R.p()
 *   <li>Pass both to CH.hF (finally blocks, when enabled) or CH.hC (all other handlers)
 * </ol>
 */
public final class FinallyMethodVisitor extends MethodVisitor {

  /** Maps exception handler labels to handler type (FINALLY, or explicit exception type) */
  private final HashMap handlerTypes = new HashMap();

  /** Whether finally blocks are reported through CH.hF (false for Scala classes) */
  private final boolean trackFinallyHandlers;

  /** True if currently visiting a catch/finally block start */
  private boolean inHandler;

  /** True if currently visiting a finally block start */
  private boolean inFinally;

  /**
   * Constructs a new FinallyMethodVisitor.
   *
   * @param mv the method visitor to delegate to
   * @param trackFinallyHandlers whether finally blocks are reported through CH.hF
   */
  public FinallyMethodVisitor(MethodVisitor mv, boolean trackFinallyHandlers) {
    super(Opcodes.ASM7, mv);
    this.trackFinallyHandlers = trackFinallyHandlers;
    this.inHandler = false;
    this.inFinally = false;
  }

  /**
   * Records try/catch block information for later processing.
   *
   * <p>Stores the exception type for each handler label so visitLabel() can determine if the
   * current block is a finally block.
   */
  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    // Null type means finally; otherwise it's the caught exception type
    handlerTypes.put(handler, type == null ? "FINALLY" : type);
  }

  /**
   * Detects entry into catch/finally blocks.
   *
   * <p>When visiting a label that marks the start of a handler block, determine if it's a finally
   * block by checking the stored type. Sets flags used by visitPreInsn() to inject tracking code.
   */
  @Override
  public final void visitLabel(Label label) {
    super.visitLabel(label);
    String handlerType = (String) handlerTypes.get(label);
    inHandler = handlerType != null;
    inFinally = handlerType != null && handlerType.equals("FINALLY");
  }

  /**
   * Injects reporting code at the start of each catch/finally block.
   *
   * <p>Called before every bytecode instruction. When in a handler block (flag set by visitLabel),
   * the first instruction in the block triggers injection of:
   *
   * <pre>
   * DUP                              // Duplicate caught exception
   * INVOKESTATIC CHM4RK3R.p()
   * INVOKESTATIC CH.hF or CH.hC      // Report the handling
   * </pre>
   *
   * Then clears the handler flags so subsequent instructions are not instrumented.
   */
  @Override
  public final void visitPreInsn(int access, int v) {
    if (inHandler) {
      // Stack: [exception] → Injected code executes → Leaves [exception] on stack
      super.visitInsn(Opcodes.DUP); // Duplicate exception
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          CHM4RK3R.INTERNAL_NAME,
          "p",
          "()Ljava/lang/Object;",
          false);
      // Stack now: [exception, exception, p() result]

      if (inFinally && trackFinallyHandlers) {
        // Report finally block execution
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            CH.TYPE_NAME,
            "hF",
            "(Ljava/lang/Throwable;Ljava/lang/Object;)V",
            false);
      } else {
        // Report catch block execution
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            CH.TYPE_NAME,
            "hC",
            "(Ljava/lang/Throwable;Ljava/lang/Object;)V",
            false);
      }
      // Stack back to: [exception] → Ready for original handler code

      // Clear flags to avoid re-instrumenting this block
      inHandler = false;
      inFinally = false;
    }
    super.visitPreInsn(access, v);
  }
}
