package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.recorder.PRLXH;
import com.welbezo.bugtale.agent.a.p.PANCC;
import com.welbezo.bugtale.agent.a.p.ParallaxThresholds;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class ParallaxEmitter
{
  private static final String THRESHOLDS_OWNER = Type.getInternalName(ParallaxThresholds.class);

  public static int emitEnter(MethodVisitor paramMethodVisitor, int paramInt1, boolean paramBoolean1, int paramInt2, String paramString1, String paramString2, String paramString3)
  {
    if ((paramInt2 > 999) || (paramInt2 < 0))
    {
      return paramInt1;
    }

    PANCC.register(paramString1, paramString2, paramString3, paramInt2);

    Label localLabel1 = new Label();

    paramInt1 += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt1 += BytecodeHelper.emitGetThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxDepthCounter, paramBoolean1));
    paramInt1++;
    paramMethodVisitor.visitJumpInsn(154, localLabel1);

    paramInt1 += BytecodeHelper.emitCurrentThread(paramMethodVisitor);

    Label localLabel2 = new Label();
    paramInt1 = emitLookup(paramMethodVisitor, paramInt1, THRESHOLDS_OWNER, "pIC" + paramInt2, localLabel2);

    paramInt1 += BytecodeHelper.emitCurrentThread(paramMethodVisitor);

    Label localLabel3 = new Label();
    paramInt1 = emitLookup(paramMethodVisitor, paramInt1, THRESHOLDS_OWNER, "pTC" + paramInt2, localLabel3);

    paramInt1 += BytecodeHelper.emitPutThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxThreshold, paramBoolean1));
    paramInt1 += BytecodeHelper.emitPutThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxId, paramBoolean1));

    paramInt1 += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt1 += BytecodeHelper.emitCurrentTimeMillis(paramMethodVisitor);
    paramInt1 += BytecodeHelper.emitPutThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxStartTime, paramBoolean1));

    paramInt1++;
    paramMethodVisitor.visitJumpInsn(167, localLabel1);

    paramMethodVisitor.visitLabel(localLabel3);
    paramInt1++;
    paramMethodVisitor.visitInsn(88);

    paramInt1++;
    paramMethodVisitor.visitInsn(87);

    paramMethodVisitor.visitLabel(localLabel2);
    paramInt1++;
    paramMethodVisitor.visitInsn(88);

    paramInt1++;
    paramMethodVisitor.visitInsn(87);

    paramMethodVisitor.visitLabel(localLabel1);

    return emitSuffixCheck(paramMethodVisitor, paramInt1, true, paramBoolean1);
  }

  public static int emitFinish(MethodVisitor paramMethodVisitor, int paramInt, boolean paramBoolean)
  {
    paramInt = emitSuffixCheck(paramMethodVisitor, paramInt, false, paramBoolean);

    Label localLabel1 = new Label();
    Label localLabel2 = new Label();

    paramInt += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += BytecodeHelper.emitGetThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxDepthCounter, paramBoolean));
    paramInt++;
    paramMethodVisitor.visitJumpInsn(154, localLabel1);

    paramInt += BytecodeHelper.emitPrimedCheck(paramMethodVisitor, localLabel2, paramBoolean);

    Label localLabel3 = new Label();
    paramInt += BytecodeHelper.emitJumpCheck(paramMethodVisitor, localLabel3, paramBoolean);

    paramInt += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += BytecodeHelper.emitGetThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxThreshold, paramBoolean));

    paramInt += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt += BytecodeHelper.emitGetThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxId, paramBoolean));

    paramInt++;
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(PRLXH.class), "hr", "(JJJ)Ljava/lang/String;", false);

    paramInt++;
    paramMethodVisitor.visitInsn(87);

    paramInt++;
    paramMethodVisitor.visitJumpInsn(167, localLabel2);

    paramMethodVisitor.visitLabel(localLabel3);
    paramInt++;
    paramMethodVisitor.visitInsn(88);

    paramMethodVisitor.visitLabel(localLabel2);

    paramInt += BytecodeHelper.emitPrimedCheckWeak(paramMethodVisitor, paramBoolean);

    if (!paramBoolean)
    {
      BytecodeHelper.emitCurrentThread(paramMethodVisitor);
      BytecodeHelper.emitGetThreadField(paramMethodVisitor, RuntimeField.WeakParallaxDepthCounter);
      paramMethodVisitor.visitJumpInsn(153, localLabel1);

      BytecodeHelper.emitCurrentThread(paramMethodVisitor);
      paramMethodVisitor.visitInsn(89);
      BytecodeHelper.emitGetThreadField(paramMethodVisitor, RuntimeField.WeakParallaxStartTime);
      BytecodeHelper.emitCurrentTimeMillis(paramMethodVisitor);
      paramMethodVisitor.visitInsn(97);

      BytecodeHelper.emitCurrentThread(paramMethodVisitor);
      BytecodeHelper.emitGetThreadField(paramMethodVisitor, RuntimeField.ParallaxStartTime);
      paramMethodVisitor.visitInsn(101);
      BytecodeHelper.emitPutThreadField(paramMethodVisitor, RuntimeField.WeakParallaxStartTime);
      paramInt += 12;
    }

    paramMethodVisitor.visitLabel(localLabel1);

    return paramInt;
  }

  // Increments (or decrements) the current thread's parallax depth counter.
  private static int emitSuffixCheck(MethodVisitor paramMethodVisitor, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    paramInt += BytecodeHelper.emitCurrentThread(paramMethodVisitor);
    paramInt++;
    paramMethodVisitor.visitInsn(89);

    paramInt += BytecodeHelper.emitGetThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxDepthCounter, paramBoolean2));
    paramInt++;
    ASMUtil.visitIntConst(paramMethodVisitor, 1);

    paramInt++;

    if (paramBoolean1)
      paramMethodVisitor.visitInsn(96);
    else {
      paramMethodVisitor.visitInsn(100);
    }
    paramInt += BytecodeHelper.emitPutThreadField(paramMethodVisitor, BytecodeHelper.toWeakField(RuntimeField.ParallaxDepthCounter, paramBoolean2));

    return paramInt;
  }

  // Loads a static long threshold and jumps to the label, with the value still on the stack, when it is not positive.
  private static int emitLookup(MethodVisitor paramMethodVisitor, int paramInt, String paramString1, String paramString2, Label paramLabel)
  {
    paramInt++;
    paramMethodVisitor.visitFieldInsn(178, paramString1, paramString2, "J");

    paramInt++;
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
