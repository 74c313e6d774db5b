/*
 * Helpers for generated recording classes and for a boolean instrumented flag. A packed int holds
 * a generated class index above the low 12 bits and a local index below them.
 * getInstrumentedClassPath maps a packed value to that class's path under the configured parent
 * path, asking the generator to make sure the class exists. addInstrumentedField and
 * emitInstrumentedCheck must agree on the field name and its boolean descriptor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.concurrent.ConcurrentHashMap;

public final class InstrumentationSupport {
   public static ConcurrentHashMap instrumentedClasses = new ConcurrentHashMap();
   /**
    * Descriptor of a method that takes one F argument and returns void.
    */
   public static final String DISPATCH_DESC = "(L" + com.welbezo.bugtale.agent.a.tvm.f.v2.F.INTERNAL_NAME + ";)V";
   private static RecordingClassGenerator classGenerator = new ReentryGuardInjector();

   public static int localIndex(int packed) {
      // Recovers the low 12 bits; for example, 12293 % 4096 is 5.
      return packed % 4096;
   }

   // The high part selects the generated class, the low 12 bits the local index.
   public static int packIndex(int classIndex, int localIndex) {
      // localIndex must stay within 0 to 4095, or it spills into the class bits; packIndex(3, 5)
      // is 3 * 4096 + 5 = 12293.
      return (classIndex << 12) + localIndex;
   }

   public static String getInstrumentedClassPath(int packed) {
      // For 12293 this gives 3 and the path parentPath + "/f/Inst$3"; null comes back when
      // ensureRecordingClass returns false.
      int classIndex = packed / 4096;
      String path = ClassTransformer.CONFIG.parentPath + "/f/Inst$" + classIndex;
      return classGenerator.ensureRecordingClass(classIndex) ? path : null;
   }

   public static void addInstrumentedField(ClassVisitor cv) {
      // The constant value 0 makes the flag start out false.
      cv.visitField(4106, "$$_OO_instrumented", "Z", null, 0);
   }

   public static void emitInstrumentedCheck(MethodVisitor mv, int slot, String owner, String instanceOwner) {
      Label skip = new Label();
      mv.visitFieldInsn(178, owner, "$$_OO_instrumented", "Z");
      // When the static flag reads false, control jumps past the call, so the hook runs only while
      // the flag is true.
      mv.visitJumpInsn(153, skip);
      // Local 1 must hold the F instance that receives aI; the argument comes from instanceOwner's
      // static instance() method.
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
         184, instanceOwner, "instance", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;", false
      );
      mv.visitMethodInsn(
         182, com.welbezo.bugtale.agent.a.tvm.f.v2.F.INTERNAL_NAME, "aI", "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V", false
      );
      mv.visitLabel(skip);
   }
}
