package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.matching.Insn$OpcodeHash;
import com.welbezo.bugtale.agent.a.matching.InsnLocation;
import com.welbezo.bugtale.agent.a.matching.InsnLocation$MH;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodMatchingClassVisitor extends ClassVisitor {
   private final String methodName;
   private final String descriptor;
   private final Insn$OpcodeHash targetHash;
   private final Insn$OpcodeHash preInvokeHash;
   private final Insn$OpcodeHash postInvokeHash;
   private final int expectedOccurrences;
   private final boolean matchAnyMethod;
   private final InsnLocation result;

   public MethodMatchingClassVisitor(String methodName, String descriptor, Insn$OpcodeHash targetHash, Insn$OpcodeHash preInvokeHash, int expectedOccurrences, Insn$OpcodeHash postInvokeHash, boolean matchAnyMethod, InsnLocation result) {
      super(458752);
      this.methodName = methodName;
      this.descriptor = descriptor;
      this.targetHash = targetHash;
      this.preInvokeHash = preInvokeHash;
      this.postInvokeHash = postInvokeHash;
      this.expectedOccurrences = expectedOccurrences;
      this.matchAnyMethod = matchAnyMethod;
      this.result = result;
   }

   @Override
   public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      Insn$OpcodeHash target = this.targetHash;
      Insn$OpcodeHash preInvoke = this.preInvokeHash;
      Insn$OpcodeHash postInvoke = this.postInvokeHash;
      if (!name.equals(this.methodName) || !desc.equals(this.descriptor)) {
         if (!this.matchAnyMethod) {
            return null;
         }

         // other methods are visited only to record their hashes
         target = null;
         preInvoke = null;
         postInvoke = null;
      }

      InsnLocation$MH methodHash = new InsnLocation$MH();
      methodHash.name = name;
      methodHash.desc = desc;
      methodHash.sizeHash = -1;
      if (this.result.methodsHashes != null) {
         this.result.methodsHashes.add(methodHash);
      }

      return new OpcodeHashMatcher(target, preInvoke, this.expectedOccurrences, postInvoke, this.result, methodHash);
   }
}
