/*
 * Bridges the CodeEmitter entry callback to a ServletStep's emitServletCheck, swapping the
 * argument order and returning the updated instruction count.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ServletStepAdapter implements CodeEmitter {
   private ServletStep step;

   protected ServletStepAdapter(ServletStep step) {
      this.step = step;
   }

   @Override
   public final int emitEntry(int count, MethodVisitor visitor) {
      return this.step.emitServletCheck(visitor, count);
   }
}
