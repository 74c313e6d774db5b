package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class MaxStackRecorder extends MethodVisitor {
   private final String methodKey;
   private final Map maxStacks;

   public MaxStackRecorder(MethodVisitor visitor, String methodKey, Map maxStacks) {
      super(589824, visitor);
      this.methodKey = methodKey;
      this.maxStacks = maxStacks;
   }

   // Only records the value; the call is not forwarded.
   @Override
   public final void visitMaxs(int maxStack, int maxLocals) {
      this.maxStacks.put(this.methodKey, maxLocals);
   }
}
