package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LogFaceMethodVisitor extends MethodVisitor {
   private final Map callSites;
   private final RangeTable methodState;
   private final boolean logging;
   private final int logFaceIdIndex;
   private int insnIndex;

   public LogFaceMethodVisitor(MethodContext context, Collection hooks, int lastLocal, boolean logging) {
      super(458752, context.getVisitor());
      this.methodState = new RangeTable(context.getMethodName(), context.getDescriptor());
      context.getMethodSpans().add(this.methodState);
      this.callSites = new HashMap();
      Iterator iterator = hooks.iterator();

      while(iterator.hasNext()) {
         HookDescriptor hook = (HookDescriptor)iterator.next();
         CallSiteInfo info = (CallSiteInfo)this.callSites.get(hook.name);
         if (info == null) {
            info = new CallSiteInfo();
            this.callSites.put(hook.name, info);
         }

         int size = hook.size;
         int index = hook.index;
         long value = hook.value;
         List args = (List)info.argsByIndex.get(size);
         if (args == null) {
            args = new ArrayList();
            info.argsByIndex.put(size, args);
         }

         ((List)args).add(new InvocationArg(index, value));
      }

      this.logFaceIdIndex = lastLocal + 1;
      this.logging = logging;
      this.insnIndex = -1;
   }

   @Override
   public final void visitCode() {
      super.visitCode();
      int index = this.insnIndex;
      // save the current LogFace id in a local so it can be restored after hooked calls
      InsnHelper.emitCurrentThread(this.mv);
      InsnHelper.emitGetField(this.mv, RuntimeField.LogFaceId);
      this.mv.visitVarInsn(54, this.logFaceIdIndex);
      this.methodState.addPair(0, 3);
      this.insnIndex = index + 3;
   }

   @Override
   public final void visitPreInsn(int opcode, int offset) {
      super.visitPreInsn(opcode, offset);
      ++this.insnIndex;
   }

   @Override
   public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
      String key = owner + "." + name + desc;
      CallSiteInfo info = (CallSiteInfo)this.callSites.get(key);
      if (info == null) {
         super.visitMethodInsn(opcode, owner, name, desc, isInterface);
      } else {
         ++info.callCount;
         List args = (List)info.argsByIndex.get(info.callCount);
         if (args != null && !args.isEmpty()) {
            Label startLabel = new Label();
            Label endLabel = new Label();
            Label handlerLabel = new Label();
            Label afterLabel = new Label();
            int checkCount = this.emitIdChecks(startLabel, args);
            this.methodState.addPair(this.insnIndex, this.insnIndex + checkCount);
            this.insnIndex += checkCount;
            ++this.insnIndex;
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            // restore the saved id both after a normal return and when the call throws
            int restoreCount = 0 + this.emitIdRestore();
            ++restoreCount;
            this.mv.visitJumpInsn(167, afterLabel);
            this.mv.visitTryCatchBlock(startLabel, endLabel, handlerLabel, (String)null);
            this.mv.visitLabel(endLabel);
            this.mv.visitLabel(handlerLabel);
            restoreCount += this.emitIdRestore();
            ++restoreCount;
            this.mv.visitInsn(191);
            this.mv.visitLabel(afterLabel);
            this.methodState.addPair(this.insnIndex, this.insnIndex + restoreCount);
            this.insnIndex += restoreCount;
            --this.insnIndex;
         } else {
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
         }
      }
   }

   // Compares the current context hash with each expected value and sets the LogFace id of the match.
   private int emitIdChecks(Label endLabel, List args) {
      int count = 0;
      InsnHelper.emitCurrentThread(this.mv);
      InsnHelper.emitGetField(this.mv, RuntimeField.ContextHash);
      count += 2;

      for(int i = 0; i < args.size(); ++i) {
         boolean last = i == args.size() - 1;
         if (!last) {
            ++count;
            this.mv.visitInsn(92);
         }

         InvocationArg arg = (InvocationArg)args.get(i);
         ++count;
         this.mv.visitLdcInsn(arg.value);
         ++count;
         this.mv.visitInsn(148);
         if (last) {
            ++count;
            this.mv.visitJumpInsn(154, endLabel);
            count += this.emitIdUpdate(arg.index);
         } else {
            Label nextLabel = new Label();
            ++count;
            this.mv.visitJumpInsn(154, nextLabel);
            count += this.emitIdUpdate(arg.index);
            ++count;
            this.mv.visitInsn(88);
            ++count;
            this.mv.visitJumpInsn(167, endLabel);
            this.mv.visitLabel(nextLabel);
         }
      }

      this.mv.visitLabel(endLabel);
      return count;
   }

   private int emitIdUpdate(int id) {
      InsnHelper.emitCurrentThread(this.mv);
      ASMUtil.visitIntConst(this.mv, id);
      InsnHelper.emitPutField(this.mv, RuntimeField.LogFaceId);
      int count = 3;
      if (this.logging) {
         count = InsnHelper.emitPrintln(this.mv, 3, "Updated LogFace ID to " + id);
      }

      return count;
   }

   private int emitIdRestore() {
      int count = 0;
      InsnHelper.emitCurrentThread(this.mv);
      ++count;
      this.mv.visitVarInsn(21, this.logFaceIdIndex);
      ++count;
      if (this.logging) {
         count = InsnHelper.appendIntToPrint(this.mv, 2, "Restored LogFace ID to ");
      }

      count += InsnHelper.emitPutField(this.mv, RuntimeField.LogFaceId);
      return count;
   }
}
