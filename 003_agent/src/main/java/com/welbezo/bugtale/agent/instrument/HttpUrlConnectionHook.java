package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class HttpUrlConnectionHook implements CodeEmitter {
   private HttpUrlConnectionInjector owner;

   protected HttpUrlConnectionHook(HttpUrlConnectionInjector owner) {
      this.owner = owner;
   }

   @Override
   public final int emitProbe(int count, MethodVisitor visitor, String name, String desc) {
      return InsnHelper.emitFieldIncrement(visitor, count, RuntimeField.CyderClientCallsCount);
   }

   @Override
   public final int emitExit(int count, MethodVisitor visitor, boolean skip) {
      return this.owner.emitCheckResponse(visitor, count, skip);
   }
}
