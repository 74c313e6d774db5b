/*
 * Base for transform providers that install one entry step: process gives each method context the
 * emitter built by createStep and wraps the method body in a MethodEntryVisitor on slot 7.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public abstract class BaseStepInstaller extends TransformProvider {
   /**
    * createStep runs from this field initializer, before any subclass constructor body or subclass
    * field initializer, so it must not rely on subclass fields.
    */
   private final CodeEmitter step = createStep();

   @Override
   public final MethodContext process(MethodContext context) {
      MethodContext target = context;
      context.entryEmitter = this.step;
      context.withBodyVisitor(new MethodEntryVisitor(target.withSlot(7)));
      return context;
   }

   protected abstract CodeEmitter createStep();

   protected abstract int emitStep(MethodVisitor visitor, int count);

   protected abstract int emitCheck(MethodVisitor visitor, int count);
}
