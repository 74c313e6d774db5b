package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.KH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class ClientHeaderInjector extends TransformProvider {
   protected final int emitPutHeader(MethodVisitor visitor, int count, boolean countCall) {
      int current = count;
      Label skipLabel = new Label();
      if (countCall) {
         InsnHelper.emitCompareBranch(visitor, InsnHelper.emitFieldIncrement(visitor, current, RuntimeField.CyderClientCallsCount), skipLabel, RuntimeField.CyderClientCallsCount);
      }

      current = this.emitPutHeaderBody(visitor, count, skipLabel);
      if (this.computeFrames) {
         ++current;
         visitor.visitMethodInsn(184, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
         current = InsnHelper.appendObjectToPrint(visitor, current, "Cyder (client): put this header on request X-Takipi-SN = ");
         ++current;
         visitor.visitInsn(87);
      }

      visitor.visitLabel(skipLabel);
      return current;
   }

   protected final int emitCheckResponse(MethodVisitor visitor, int count, boolean skip) {
      int current = count;
      if (!skip) {
         Label endLabel = new Label();
         current = InsnHelper.emitCompareBranch(visitor, current, endLabel, RuntimeField.CyderClientCallsCount);
         current = this.emitFindHeaderBody(visitor, current, endLabel);
         if (this.computeFrames) {
            current = InsnHelper.appendObjectToPrint(visitor, current, "Cyder (client): found this value on response = ");
         }

         // hand a non-null header value to KH and strip it from the response
         Label nullLabel = new Label();
         ++current;
         visitor.visitInsn(89);
         ++current;
         visitor.visitJumpInsn(198, nullLabel);
         ++current;
         visitor.visitMethodInsn(184, Type.getInternalName(KH.class), "h", "(Ljava/lang/String;)V", false);
         current = this.emitRemoveHeaderBody(visitor, current);
         ++current;
         visitor.visitJumpInsn(167, endLabel);
         visitor.visitLabel(nullLabel);
         ++current;
         visitor.visitInsn(87);
         visitor.visitLabel(endLabel);
      }

      current = InsnHelper.emitFieldDecrement(visitor, current, RuntimeField.CyderClientCallsCount);
      return current;
   }

   protected abstract int emitPutHeaderBody(MethodVisitor visitor, int count, Label skipLabel);

   protected abstract int emitRemoveHeaderBody(MethodVisitor visitor, int count);

   protected abstract int emitFindHeaderBody(MethodVisitor visitor, int count, Label skipLabel);
}
