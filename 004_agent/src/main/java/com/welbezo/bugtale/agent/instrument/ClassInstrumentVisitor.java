/*
 * Runs a class through two passes. In the first, methods are written into an internal ClassWriter,
 * each wrapped in a StaticCallDetector and, when a frame id exists, in a DualFrameMethodVisitor.
 * At visitEnd the buffered bytes go through Instrumenter.transform and are replayed into the
 * downstream visitor through a FrameApplyingClassVisitor. The pendingMethods map, the
 * instrumentedMethods set and the IC resolver are shared by both passes, so the second pass sees
 * what the first recorded. visit must come before visitMethod because the class name it stores is
 * part of every frame lookup.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.exceptiontrack.FrameIndexRegistry;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public final class ClassInstrumentVisitor extends ClassVisitor {
   private final ClassVisitor downstream;
   private final HashMap pendingMethods;
   private final int classId;
   private final HashSet instrumentedMethods;
   private final ClassVersion classVersion;
   private final boolean computeFrames;
   private final boolean ruleMode;
   private final HashSet methodNames;
   private final boolean matchAll;
   private final int options;
   private String className;
   private int accessFlags;
   private final IC methodResolver;

   public ClassInstrumentVisitor(ClassVisitor downstream, int classId, ClassVersion classVersion, boolean computeFrames, boolean ruleMode, String[] names, int options) {
      // The buffer writer computes nothing, so max sizes and frames in it are those of the visited
      // code.
      super(458752, new ClassWriter(0));
      this.downstream = downstream;
      this.pendingMethods = new HashMap();
      this.classId = classId;
      this.instrumentedMethods = new HashSet();
      this.classVersion = classVersion;
      this.computeFrames = computeFrames;
      this.ruleMode = ruleMode;
      this.methodNames = new HashSet();
      Collections.addAll(this.methodNames, names);
      // A single "*" entry matches every method name; an empty array matches none.
      this.matchAll = names.length == 1 && names[0].equals("*");
      this.options = options;
      this.methodResolver = new IC(classVersion);
   }

   @Override
   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      super.visit(version, access, name, signature, superName, interfaces);
      this.className = name;
      this.accessFlags = access;
   }

   @Override
   public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      String methodKey = name + desc;
      // The detector is built for every method but returned only for methods with code, so native
      // and abstract methods never enter instrumentedMethods.
      StaticCallDetector detector = new StaticCallDetector(mv, this.instrumentedMethods, methodKey);
      // native (0x100) and abstract (0x400) methods have no code
      if ((access & 0x500) != 0) {
         return mv;
      } else {
         // The lookup key is the class name, a dot, then name and descriptor, e.g.
         // "com/x/Foo.bar(I)V"; the null-check flag selects which registry assigns the id.
         long frameId = TT.config.enableNullCheck ? F.gFI(this.classId, this.className + "." + name + desc)
               : FrameIndexRegistry.getFrameIndex(this.classId, this.className + "." + name + desc);

         if (TT.config.verboseInfo) {
            LoggerUtil.info("V-INST: gFI (rtsup): " + " frameId = " + frameId + ", method = " + this.className + ";" + methodKey);
         }

         // With no frame id, the method is only scanned for static calls.
         if (frameId == -1L) {
            return detector;
         } else {
            boolean nameMatched = this.matchAll || this.methodNames.contains(name);

            StandardFrame primaryInfo;
            StandardFrame secondaryInfo = null;
            // Outside rule mode, two infos are built that differ only in the eighth constructor
            // flag and secondaryInfo is set. In rule mode only exempt methods get a usable info,
            // with the ninth flag set, and every other method gets an invalidated one.
            if (!this.ruleMode) {
               primaryInfo = new StandardFrame(access, this.className, name, desc, (int)frameId, this.classVersion, this.accessFlags, false, false, nameMatched);
               secondaryInfo = new StandardFrame(access, this.className, name, desc, (int)frameId, this.classVersion, this.accessFlags, true, false, nameMatched);
            } else if (MethodFilter.isExempt(this.className, name, desc)) {
               primaryInfo = new StandardFrame(access, this.className, name, desc, (int)frameId, this.classVersion, this.accessFlags, false, true, nameMatched);
            } else {
               primaryInfo = new StandardFrame(access, this.className, name, desc, (int)frameId, this.classVersion, this.accessFlags, false, false, nameMatched);
               primaryInfo.invalidate();
            }

            return new DualFrameMethodVisitor(detector, this.pendingMethods, primaryInfo, secondaryInfo, null, this.methodResolver.getMethod(name, desc));
         }
      }
   }

   @Override
   public final void visitEnd() {
      super.visitEnd();
      // Runs after every buffered method has been visited, so both shared collections are complete
      // before the second pass. ClassReader flag 4 (SKIP_FRAMES) is used only when
      // skipInstrumentedMethods is set and the class version needs no generated frames.
      byte[] code = Instrumenter.transform(((ClassWriter)this.cv).toByteArray(), TT.config.debugMode, this.classId, this.className, this.options, this.classVersion, this.methodResolver);
      (new ClassReader(code)).accept(new FrameApplyingClassVisitor(this.downstream, this.pendingMethods, this.instrumentedMethods, this.computeFrames, null, this.methodResolver), TT.config.skipInstrumentedMethods && !this.classVersion.shouldGenerateFrames() ? 4 : 0);
   }
}
