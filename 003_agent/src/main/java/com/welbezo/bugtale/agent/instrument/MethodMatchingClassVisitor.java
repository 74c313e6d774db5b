package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.methodhash.OpcodeHash;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.methodhash.MethodHash;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodMatchingClassVisitor extends ClassVisitor {
   private final String methodName;
   private final String descriptor;
   private final OpcodeHash targetHash;
   private final OpcodeHash preInvokeHash;
   private final OpcodeHash postInvokeHash;
   private final int expectedOccurrences;
   private final boolean matchAnyMethod;
   private final ParseResult result;

   public MethodMatchingClassVisitor(String methodName, String descriptor, OpcodeHash targetHash, OpcodeHash preInvokeHash, int expectedOccurrences, OpcodeHash postInvokeHash, boolean matchAnyMethod, ParseResult result) {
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
      OpcodeHash target = this.targetHash;
      OpcodeHash preInvoke = this.preInvokeHash;
      OpcodeHash postInvoke = this.postInvokeHash;
      if (!name.equals(this.methodName) || !desc.equals(this.descriptor)) {
         if (!this.matchAnyMethod) {
            return null;
         }

         // other methods are visited only to record their hashes
         target = null;
         preInvoke = null;
         postInvoke = null;
      }

      MethodHash methodHash = new MethodHash();
      methodHash.name = name;
      methodHash.descriptor = desc;
      methodHash.hashValue = -1;
      if (this.result.methodsHashes != null) {
         this.result.methodsHashes.add(methodHash);
      }

      return new OpcodeHashMatcher(target, preInvoke, this.expectedOccurrences, postInvoke, this.result, methodHash);
   }
}
