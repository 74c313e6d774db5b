/*
 * Bridges the CodeEmitter entry callback to a BaseStepInstaller's emitStep, swapping the argument
 * order and returning the updated instruction count.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ContextStepAdapter implements CodeEmitter {
   private BaseStepInstaller step;

   protected ContextStepAdapter(BaseStepInstaller step) {
      this.step = step;
   }

   @Override
   public final int emitEntry(int count, MethodVisitor visitor) {
      return this.step.emitStep(visitor, count);
   }
}
