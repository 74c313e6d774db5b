/*
 * Buffers the whole class in a ClassWriter with no compute flags, while TryCatchMarkerVisitor
 * records method keys into tryCatchMethods. Nothing reaches next until visitEnd. visitEnd
 * serializes the buffered class, runs InstrumentEngine.instrument on the bytes, and replays the
 * result through FrameRewriteVisitor into next, together with the collected set. The set is
 * complete at that point because ASM visits every method before it calls visitEnd.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameComputingClassVisitor2 extends ClassVisitor {

  private String className;

  /**
   * next is held aside rather than given to super, because super's delegate is the buffering
   * writer.
   */
  private final ClassVisitor next;

  private final int flags;

  private final boolean debug;

  private final int frameMode;

  private final ClassVersion version;

  private final HashSet tryCatchMethods = new HashSet();

  public FrameComputingClassVisitor2(ClassVisitor next, int flags, boolean debug, int frameMode, ClassVersion version)
  {
    // Flags 0 means the writer computes neither max sizes nor stack map frames; it writes exactly
    // what it receives.
    super(458752, new ClassWriter(0));

    this.flags = flags;
    this.next = next;
    this.debug = debug;
    this.frameMode = frameMode;
    this.version = version;
  }

  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);

    this.className = name;
  }

  public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
  {
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
    if (mv == null) {
      return null;
    }

    String key = name + descriptor;
    mv = new TryCatchMarkerVisitor(mv, this.tryCatchMethods, key);
    return mv;
  }

  public final void visitEnd() {
    // super.visitEnd must come first, so the writer holds the finished class before toByteArray is
    // called.
    super.visitEnd();

    ClassWriter writer = (ClassWriter)this.cv;

    byte[] cls_data = InstrumentEngine.instrument(writer.toByteArray(), ClassTransformer.CONFIG.debugMode, this.flags, this.className, this.frameMode, this.version);

    ClassReader reader = new ClassReader(cls_data);
    int read_flags = 0;
    // 4 is ClassReader.SKIP_FRAMES, so existing stack map frames are dropped on re-read when
    // skipping is configured and this class version does not generate frames.
    if ((ClassTransformer.CONFIG.skipInstrumentedMethods) && (!(this.version.shouldGenerateFrames())))
    {
      read_flags |= 4;
    }

    FrameRewriteVisitor visitor = new FrameRewriteVisitor(this.next, this.tryCatchMethods, this.debug);

    reader.accept(visitor, read_flags);
  }
}
