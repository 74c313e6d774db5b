/*
 * Base for servlet transform providers. process installs the emitter from createStep as each
 * method's entry emitter and wraps the method body in a MethodEntryVisitor on slot 13.
 * emitServletCheck generates the entry code, and subclasses supply the parts that differ:
 * emitMapLoad pushes the map key and emitContextHandle pushes the object passed to RO.h. Every
 * emitter takes and returns a running instruction count.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.RO;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.concurrent.ConcurrentMap;

public abstract class RobinhoodServletAdapter extends TransformProvider {
   /**
    * createStep runs from this initializer, before subclass field initializers and constructor
    * bodies.
    */
   private final CodeEmitter step = createStep();

   @Override
   public final MethodContext process(MethodContext context) {
      MethodContext target = context;
      context.entryEmitter = this.step;
      context.withBodyVisitor(new MethodEntryVisitor(target.withSlot(13)));
      return context;
   }

   protected abstract CodeEmitter createStep();

   // Emits code that records a servlet in RO.sm the first time it is seen and hands its context to RO.h.
   protected final int emitServletCheck(MethodVisitor visitor, int count) {
      // current goes up by one before each emitted instruction, labels excepted, and the helper
      // emitters return their own updated count; the result is the count after all of this code.
      int current = count;
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Robinhood start instrumentation");
      }

      Label end = new Label();
      Label alreadyMapped = new Label();
      current++;
      visitor.visitFieldInsn(178, Type.getInternalName(RO.class), "dnf", "Z");
      current++;
      // When RO.dnf reads true, the whole block is skipped.
      visitor.visitJumpInsn(154, end);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Deployment name not found until this moment");
      }

      current++;
      visitor.visitVarInsn(25, 1);
      current++;
      // A null local 1 also skips the rest of the block.
      visitor.visitJumpInsn(198, end);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Servlet context not null");
      }

      current++;
      visitor.visitFieldInsn(178, Type.getInternalName(RO.class), "sm", "Ljava/util/concurrent/ConcurrentMap;");
      current = this.emitMapLoad(visitor, current);
      current++;
      // Stack trace: map, key becomes key, map, key, so after containsKey the key remains below
      // the boolean on both branches.
      visitor.visitInsn(90);
      current++;
      visitor.visitMethodInsn(185, Type.getInternalName(ConcurrentMap.class), "containsKey", "(Ljava/lang/Object;)Z", true);
      current++;
      visitor.visitJumpInsn(154, alreadyMapped);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Servlets map doesn't contain this servlet");
      }

      current++;
      visitor.visitFieldInsn(178, Type.getInternalName(RO.class), "sm", "Ljava/util/concurrent/ConcurrentMap;");
      current++;
      // Swapping key and map gives map, key; TRUE is pushed for put, and put's return value is
      // then popped, leaving the stack as it was on entry.
      visitor.visitInsn(95);
      current++;
      visitor.visitFieldInsn(178, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
      current++;
      visitor.visitMethodInsn(185, Type.getInternalName(ConcurrentMap.class), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
      current++;
      visitor.visitInsn(87);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: New servlet added to servlets map");
      }

      // emitContextHandle must leave exactly one reference on the stack for the static RO.h call.
      current = this.emitContextHandle(visitor, current);
      current++;
      visitor.visitMethodInsn(184, Type.getInternalName(RO.class), "h", "(Ljava/lang/Object;)V", false);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Servlet context was being handled");
      }

      current++;
      visitor.visitJumpInsn(167, end);
      visitor.visitLabel(alreadyMapped);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Serlvets map already contains this servlet");
      }

      current++;
      // Pops the key left over from the duplicate, so both paths reach end with the stack as it
      // was on entry.
      visitor.visitInsn(87);
      visitor.visitLabel(end);
      if (this.debug) {
         current = InsnHelper.emitPrintln(visitor, current, "RO: Robinhood ended");
      }

      return current;
   }

   protected abstract int emitContextHandle(MethodVisitor visitor, int count);

   protected abstract int emitMapLoad(MethodVisitor visitor, int count);
}
