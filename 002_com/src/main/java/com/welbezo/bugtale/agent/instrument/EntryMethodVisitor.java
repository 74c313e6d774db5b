package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class EntryMethodVisitor extends MethodVisitor {
   public EntryMethodVisitor(MethodContext context) {
      super(589824, context.getVisitor());
      this.context = context;
      this.span = new RangeTable(context.getMethodName(), context.getDescriptor());
      if (context.getMethodSpans() != null) {
         context.getMethodSpans().add(this.span);
      }

      this.instrumentIndex = context.getDefaultInstrumenter().bindSink(context);
      this.skip = TT.c.requireIndex && this.instrumentIndex == -1;
   }

   @Override
   public final void visitCode() {
      super.visitCode();
      Label skipLabel = new Label();
      if (!this.skip) {
         int index = this.emitEntryState(BranchEmitter.emitProbeCall(this.mv, 0, this.instrumentIndex, skipLabel));
         int end = BranchEmitter.emitGuardEnter(this.mv, index, this.instrumentIndex, skipLabel, this.context.getMethodIndex());
         this.span.addPair(0, end);
      }
   }

   private int emitEntryState(int index) {
      return this.context.getExitInstrumenter().emitPlain(index, this.mv);
   }

   private final RangeTable span;
   private final MethodContext context;
   private final int instrumentIndex;
   private final boolean skip;
}
