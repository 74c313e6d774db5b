/*
 * Forwards every call unchanged and, at visitEnd, adds the method's key to a shared set if any
 * INVOKESTATIC targets the class named by CHM4RK3R.INTERNAL_NAME.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.f.v2.CHM4RK3R;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class StaticCallDetector extends MethodVisitor {
   private final HashSet sink;
   private final String methodKey;
   private boolean callsForeignStatic;

   public StaticCallDetector(MethodVisitor mv, HashSet sink, String methodKey) {
      super(458752, mv);
      this.sink = sink;
      this.methodKey = methodKey;
      this.callsForeignStatic = false;
   }

   @Override
   public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
      // The flag latches at the first match, so later calls skip the comparison.
      if (!this.callsForeignStatic && opcode == Opcodes.INVOKESTATIC && owner.compareTo(CHM4RK3R.INTERNAL_NAME) == 0) {
         this.callsForeignStatic = true;
      }

      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
   }

   @Override
   public final void visitEnd() {
      super.visitEnd();
      // Runs only after the whole body has passed; the key is name plus descriptor, e.g. "run()V".
      if (this.callsForeignStatic) {
         this.sink.add(this.methodKey);
      }

   }
}
