/*
 * Runs two passes over a class. In the first, methods go into an internal ClassWriter instead of
 * the delegate, and TryCatchMarkingVisitor adds to tryCatchMethods the name plus descriptor of
 * each method that has try/catch blocks. At visitEnd the buffered bytes go through
 * Instrumenter.transform with the class id, name, compute flags, class version and method table.
 * They are then reread and replayed through a FrameRewriteClassVisitor into the delegate, which
 * uses the collected set. Because visit stores className, it must come before visitEnd.
 */
package com.welbezo.bugtale.agent.instrument;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.ASM9;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameComputeClassVisitor extends ClassVisitor {
  private String className;
  private final int classId;
  /**
   * Keys are name followed by descriptor, e.g. "run()V"; the set is filled in the first pass and
   * read only after visitEnd hands it on.
   */
  private final HashSet tryCatchMethods = new HashSet();
  private final ClassVisitor delegate;
  private final boolean verbose;
  private final int computeFlags;
  private final ClassVersion classVersion;
  private final IC methodTable;

  public FrameComputeClassVisitor(ClassVisitor delegate, final int classId, final boolean logging,
      int computeFlags, final ClassVersion classVersion, final IC m) {
    // ClassWriter(0) computes neither frames nor maxs; the caller's computeFlags go to
    // Instrumenter.transform instead.
    super(ASM9, new ClassWriter(0));
    this.classId = classId;
    this.delegate = delegate;
    this.verbose = logging;
    this.computeFlags = computeFlags;
    this.classVersion = classVersion;
    this.methodTable = m;
  }

  @Override
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m;
    if ((m = super.visitMethod(access, name, desc, signature, exceptions)) == null) {
      return null;
    }
    final String methodSignature = name + desc;
    final IM info = methodTable.getMethod(name, desc);
    return new TryCatchMarkingVisitor(m, tryCatchMethods, methodSignature, info);
  }

  // Instruments the buffered class, then replays it into the delegate
  @Override
  public final void visitEnd() {
    ClassReader r;
    ClassWriter w;
    // The buffered class has to be completed before toByteArray reads it.
    super.visitEnd();
    r = new ClassReader(Instrumenter.transform((w = (ClassWriter) this.cv).toByteArray(), TT.c.dbgM,
        classId, this.className, computeFlags, classVersion, methodTable));
    // Existing stack map frames are dropped on reread when the class version does not call for
    // generating them; otherwise they are read and passed on.
    r.accept(new FrameRewriteClassVisitor(delegate, tryCatchMethods, verbose, methodTable),
        !classVersion.shouldGenerateFrames() ? ClassReader.SKIP_FRAMES
            : 0);
  }
}
