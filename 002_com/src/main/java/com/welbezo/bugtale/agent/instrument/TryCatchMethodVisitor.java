package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class TryCatchMethodVisitor extends MethodVisitor {
   public TryCatchMethodVisitor(MethodContext context) {
      super(589824, context.getVisitor());
      this.startLabel = new Label();
      this.endLabel = new Label();
      this.handlerLabel = new Label();
      this.context = context;
      this.span = new RangeTable(context.getMethodName(), context.getDescriptor());
      if (context.getMethodSpans() != null) {
         context.getMethodSpans().add(this.span);
      }

      this.instrumentIndex = context.getDefaultInstrumenter().bindSink(context);
      this.skip = TT.c.requireIndex && this.instrumentIndex == -1;
      this.insnIndex = -1;
      this.methodIndex = context.getMethodIndex();
   }

   @Override
   public final void visitPreInsn(int opcode, int operand) {
      super.visitPreInsn(opcode, operand);
      ++this.insnIndex;
   }

   @Override
   public final void visitCode() {
      super.visitCode();
      ++this.insnIndex;
      this.emitEntry();
      --this.insnIndex;
   }

   @Override
   public final void visitInsn(int opcode) {
      // IRETURN through RETURN
      switch(opcode) {
      case 172:
      case 173:
      case 174:
      case 175:
      case 176:
      case 177:
         this.emitExit();
      default:
         super.visitInsn(opcode);
      }
   }

   @Override
   public final void visitMaxs(int maxStack, int maxLocals) {
      ++this.insnIndex;
      this.mv.visitTryCatchBlock(this.startLabel, this.endLabel, this.handlerLabel, null);
      this.mv.visitLabel(this.endLabel);
      this.mv.visitLabel(this.handlerLabel);
      Label skipLabel = new Label();
      int start = this.insnIndex;
      if (!this.skip) {
         this.insnIndex = BranchEmitter.emitGuardExit(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
         this.insnIndex = this.emitStateFlag(start, true);
         this.insnIndex = BranchEmitter.emitGuardEnter(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
      }

      this.insnIndex = emitCleanup(this.mv, this.insnIndex);
      ++this.insnIndex;
      // ATHROW: rethrow the caught exception
      this.mv.visitInsn(191);
      this.span.addPair(start, this.insnIndex);
      super.visitMaxs(maxStack, maxLocals);
   }

   private static int emitCleanup(MethodVisitor visitor, int index) {
      int start = index;
      index += ProbeCodegen.emitCurrentThread(visitor);
      index++;
      visitor.visitLdcInsn(-1L);
      return index + ProbeCodegen.emitPutThreadField(visitor, ContextField.ExceptionAddress);
   }

   private void emitEntry() {
      Label skipLabel = new Label();
      int start = this.insnIndex;
      if (!this.skip) {
         this.insnIndex = BranchEmitter.emitGuardEnter(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
         this.insnIndex = this.emitEntryState(start);
         this.insnIndex = BranchEmitter.emitGuardEnter(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
         this.span.addPair(start, this.insnIndex);
      }

      this.mv.visitLabel(this.startLabel);
   }

   private void emitExit() {
      Label skipLabel = new Label();
      int start = this.insnIndex;
      this.insnIndex = BranchEmitter.emitGuardExit(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
      this.insnIndex = this.emitStateFlag(start, false);
      this.insnIndex = BranchEmitter.emitGuardEnter(this.mv, this.insnIndex, this.instrumentIndex, skipLabel, this.methodIndex);
      this.span.addPair(start, this.insnIndex);
   }

   private int emitEntryState(int index) {
      return this.context.getEntryInstrumenter().emitForSignature(index, this.mv, this.context.getMethodName(), this.context.getDescriptor());
   }

   private int emitStateFlag(int index, boolean exceptional) {
      return this.context.getEntryInstrumenter().emitForFlag(index, this.mv, exceptional);
   }

   private final MethodContext context;
   private final RangeTable span;
   private Label startLabel;
   private Label endLabel;
   private Label handlerLabel;
   private final int instrumentIndex;
   private final boolean skip;
   private final int methodIndex;
   private int insnIndex;
}
