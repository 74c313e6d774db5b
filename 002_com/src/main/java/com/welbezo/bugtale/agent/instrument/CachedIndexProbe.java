/*
 * Saves and sets the current thread's TwoFaceNoThrow field around a method whose name plus
 * descriptor appears in the lookup map. On a match, emitForSignature picks a local slot from the
 * map, stores the field's old value there and sets the field to true. emitForFlag later writes the
 * saved value back, so it expects a matching emitForSignature to have run first for the same
 * method.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class CachedIndexProbe
  implements LogCallEmitter
{
  private Map lookupMap;
  private int localSlot;

  public CachedIndexProbe(Map paramMap) {
    this.lookupMap = paramMap;
    // -1 means no slot has been chosen yet.
    this.localSlot = -1;
  }

  @Override
  public final int emitForSignature(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    String str = paramString1 + paramString2;
    Integer localInteger;
    // A map value of -1 is skipped; any other value n picks local slot n + 1, so 4 gives slot 5.
    if ((localInteger = (Integer)this.lookupMap.get(str)) != null) {
      if (!localInteger.equals(Integer.valueOf(-1))) {
        this.localSlot = (localInteger.intValue() + 1);
        paramInt = emitStoreTrue(paramMethodVisitor, paramInt);
      }
    }

    return paramInt;
  }

  @Override
  public final int emitForFlag(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean)
  {
    return emitLoadSlot(paramMethodVisitor, paramInt);
  }

  private int emitStoreTrue(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt += ProbeCodegen.emitCurrentThread(paramMethodVisitor);

    // Stack trace: thread, thread; GETFIELD leaves thread, old value; ISTORE moves the old value
    // into the slot; pushing true and PUTFIELD then set the field and empty the stack.
    paramInt++; paramMethodVisitor.visitInsn(89);

    paramInt += ProbeCodegen.emitGetThreadField(paramMethodVisitor, ContextField.TwoFaceNoThrow);

    paramInt++; paramMethodVisitor.visitVarInsn(54, this.localSlot);

    paramInt++; ASMUtil.visitBoolConst(paramMethodVisitor, true);

    paramInt += ProbeCodegen.emitPutThreadField(paramMethodVisitor, ContextField.TwoFaceNoThrow);

    return paramInt;
  }

  private int emitLoadSlot(MethodVisitor paramMethodVisitor, int paramInt)
  {
    paramInt += ProbeCodegen.emitCurrentThread(paramMethodVisitor);

    paramInt++; paramMethodVisitor.visitVarInsn(21, this.localSlot);

    paramInt += ProbeCodegen.emitPutThreadField(paramMethodVisitor, ContextField.TwoFaceNoThrow);

    return paramInt;
  }
}
