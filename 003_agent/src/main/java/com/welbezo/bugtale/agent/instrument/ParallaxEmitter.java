/*
 * Emits bytecode that times the outermost entry into an instrumented section on the current
 * thread. emitEnter raises a per-thread depth counter. Only when the counter was zero, and both
 * static thresholds for the id are positive, does it copy them to the thread with a start time.
 * emitFinish lowers the counter and, only when it reaches zero, calls PRLXH.hr with the stored
 * values and resets the id. A boolean given to InsnHelper.selectField picks which variant of each
 * RuntimeField is used. Both return the count passed in, plus one per instruction emitted here and
 * whatever each InsnHelper call returns.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.a.p.PANCC;
import com.welbezo.bugtale.agent.a.p.ParallaxThresholds;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ParallaxEmitter
{
  /**
   * Owner of the static long fields pIC<id> and pTC<id> read through emitLookup.
   */
  private static final String THRESHOLDS_OWNER = Type.getInternalName(ParallaxThresholds.class);

  public static int emitEnter(MethodVisitor paramMethodVisitor, int paramInt1, boolean paramBoolean1, int paramInt2, String paramString1, String paramString2, String paramString3)
  {
    // Ids outside 0 to 999 emit nothing, not even the depth increment, and return the count
    // unchanged.
    if ((paramInt2 > 999) || (paramInt2 < 0))
    {
      return paramInt1;
    }

    PANCC.register(paramString1, paramString2, paramString3, paramInt2);

    Label localLabel1 = new Label();

    // Depth is tested before emitSuffixCheck raises it, so zero here means this is the outermost
    // entry; any nonzero value jumps straight to the increment.
    paramInt1 += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt1 += InsnHelper.emitGetField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, paramBoolean1));
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(154, localLabel1);

    paramInt1 += InsnHelper.emitCurrentThread(paramMethodVisitor);

    Label localLabel2 = new Label();
    // Leaves [thread, pIC] on the stack; if pIC is not positive, it jumps to label2 with both
    // still there.
    paramInt1 = emitLookup(paramMethodVisitor, paramInt1, THRESHOLDS_OWNER, "pIC" + paramInt2, localLabel2);

    paramInt1 += InsnHelper.emitCurrentThread(paramMethodVisitor);

    Label localLabel3 = new Label();
    // The stack is now [thread, pIC, thread, pTC]; a non-positive pTC jumps to label3 holding all
    // four.
    paramInt1 = emitLookup(paramMethodVisitor, paramInt1, THRESHOLDS_OWNER, "pTC" + paramInt2, localLabel3);

    // The first putfield stores pTC as the threshold, and the second consumes the remaining thread
    // and pIC, so ParallaxId receives the pIC value.
    paramInt1 += InsnHelper.emitPutField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxThreshold, paramBoolean1));
    paramInt1 += InsnHelper.emitPutField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxId, paramBoolean1));

    paramInt1 += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt1 += InsnHelper.emitCurrentTimeMillis(paramMethodVisitor);
    paramInt1 += InsnHelper.emitPutField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxStartTime, paramBoolean1));

    paramInt1++;
    // Skips both cleanup blocks; the stack is empty at this point.
    paramMethodVisitor.visitJumpInsn(167, localLabel1);

    // pop2 drops pTC and pop drops its thread, leaving [thread, pIC] as on the label2 path.
    paramMethodVisitor.visitLabel(localLabel3);
    paramInt1++;
    paramMethodVisitor.visitInsn(88);

    paramInt1++;
    paramMethodVisitor.visitInsn(87);

    // Removes pIC and its thread, so all three paths reach label1 with an empty stack.
    paramMethodVisitor.visitLabel(localLabel2);
    paramInt1++;
    paramMethodVisitor.visitInsn(88);

    paramInt1++;
    paramMethodVisitor.visitInsn(87);

    paramMethodVisitor.visitLabel(localLabel1);

    // The increment runs on every path, so nested entries only raise the depth.
    return emitSuffixCheck(paramMethodVisitor, paramInt1, true, paramBoolean1);
  }

  public static int emitFinish(MethodVisitor paramMethodVisitor, int paramInt, boolean paramBoolean)
  {
    // The decrement comes first, so the test below sees zero only when leaving the outermost
    // section.
    paramInt = emitSuffixCheck(paramMethodVisitor, paramInt, false, paramBoolean);

    Label localLabel1 = new Label();
    Label localLabel2 = new Label();

    paramInt += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += InsnHelper.emitGetField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, paramBoolean));
    paramInt++;
    paramMethodVisitor.visitJumpInsn(154, localLabel1);

    // Jumps here land at label2, which expects an empty stack.
    paramInt += InsnHelper.emitIdZeroBranch(paramMethodVisitor, localLabel2, paramBoolean);

    Label localLabel3 = new Label();
    // Judging by the pop2 at label3, this branch leaves one long on the stack, which the hr call
    // takes as its first argument ahead of the threshold and the id.
    paramInt += InsnHelper.emitThresholdBranch(paramMethodVisitor, localLabel3, paramBoolean);

    paramInt += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += InsnHelper.emitGetField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxThreshold, paramBoolean));

    paramInt += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += InsnHelper.emitGetField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxId, paramBoolean));

    paramInt++;
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(PRLXH.class), "hr", "(JJJ)Ljava/lang/String;", false);

    paramInt++;
    // The String returned by hr is discarded.
    paramMethodVisitor.visitInsn(87);

    paramInt++;
    paramMethodVisitor.visitJumpInsn(167, localLabel2);

    paramMethodVisitor.visitLabel(localLabel3);
    paramInt++;
    paramMethodVisitor.visitInsn(88);

    paramMethodVisitor.visitLabel(localLabel2);

    // Reached whether hr ran or not, so the id is reset after every outermost exit.
    paramInt += InsnHelper.emitResetId(paramMethodVisitor, paramBoolean);

    // With the boolean false, an open weak section on the thread has its start time moved forward
    // by the time spent in this one: weakStart + now − start. With a weak start of 1000, a start
    // of 1200 and now at 1500, it becomes 1300.
    if (!paramBoolean)
    {
      InsnHelper.emitCurrentThread(paramMethodVisitor);
      InsnHelper.emitGetField(paramMethodVisitor, RuntimeField.WeakParallaxDepthCounter);
      paramMethodVisitor.visitJumpInsn(153, localLabel1);

      InsnHelper.emitCurrentThread(paramMethodVisitor);
      paramMethodVisitor.visitInsn(89);
      InsnHelper.emitGetField(paramMethodVisitor, RuntimeField.WeakParallaxStartTime);
      InsnHelper.emitCurrentTimeMillis(paramMethodVisitor);
      paramMethodVisitor.visitInsn(97);

      InsnHelper.emitCurrentThread(paramMethodVisitor);
      InsnHelper.emitGetField(paramMethodVisitor, RuntimeField.ParallaxStartTime);
      paramMethodVisitor.visitInsn(101);
      InsnHelper.emitPutField(paramMethodVisitor, RuntimeField.WeakParallaxStartTime);
      // 12 is one per emit call in this block.
      paramInt += 12;
    }

    paramMethodVisitor.visitLabel(localLabel1);

    return paramInt;
  }

  // Increments (or decrements) the current thread's parallax depth counter.
  private static int emitSuffixCheck(MethodVisitor paramMethodVisitor, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    paramInt += InsnHelper.emitCurrentThread(paramMethodVisitor);
    paramInt++;
    // dup keeps the thread reference for the putfield after the arithmetic.
    paramMethodVisitor.visitInsn(89);

    paramInt += InsnHelper.emitGetField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, paramBoolean2));
    paramInt++;
    ASMUtil.visitIntConst(paramMethodVisitor, 1);

    paramInt++;

    // True is passed by emitEnter (add one), false by emitFinish (subtract one).
    if (paramBoolean1)
      paramMethodVisitor.visitInsn(96);
    else {
      paramMethodVisitor.visitInsn(100);
    }
    paramInt += InsnHelper.emitPutField(paramMethodVisitor, InsnHelper.selectField(RuntimeField.ParallaxDepthCounter, paramBoolean2));

    return paramInt;
  }

  // Loads a static long threshold and jumps to the label, with the value still on the stack, when it is not positive.
  private static int emitLookup(MethodVisitor paramMethodVisitor, int paramInt, String paramString1, String paramString2, Label paramLabel)
  {
    paramInt++;
    paramMethodVisitor.visitFieldInsn(178, paramString1, paramString2, "J");

    paramInt++;
    // dup2 copies the two-word long, so the original stays on the stack whichever way the branch
    // goes; lcmp against 0L then ifle jumps when the value is zero or negative.
    paramMethodVisitor.visitInsn(92);
    paramInt++;
    paramMethodVisitor.visitInsn(9);
    paramInt++;
    paramMethodVisitor.visitInsn(148);
    paramInt++;
    paramMethodVisitor.visitJumpInsn(158, paramLabel);

    return paramInt;
  }
}
