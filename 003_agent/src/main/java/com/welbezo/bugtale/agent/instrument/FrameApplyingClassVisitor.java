/*
 * Passes a class through unchanged, except for methods whose name-plus-descriptor key is in the
 * supplied set, which are wrapped in FrameInjectingMethodVisitor2. The wrapper receives the class
 * and superclass names captured in visit. ASM calls visit before any visitMethod, so those names
 * are set by the time methods are wrapped.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;

public final class FrameApplyingClassVisitor extends ClassVisitor {
  private String className;
  private String superName;
  private final HashSet tryCatchMethods;
  private final boolean debug;

  public FrameApplyingClassVisitor(ClassVisitor cv, HashSet tryCatchMethods, boolean debug)
  {
    super(458752, cv);

    this.tryCatchMethods = tryCatchMethods;
    this.debug = debug;
  }

  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);

    this.className = name;
    this.superName = superName;
  }

  public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
  {
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
    // A null delegate means the next visitor drops the method, so there is nothing to wrap.
    if (mv == null) {
      return null;
    }

    // The key is the name directly followed by the descriptor, e.g. "run()V", the same form
    // TryCatchMethodVisitor records.
    String key = name + descriptor;

    if (!(this.tryCatchMethods.contains(key))) {
      return mv;
    }

    // The same debug flag is also passed to the wrapper as its verify argument.
    if (this.debug) {
      LoggerUtil.info(new StringBuilder("SF: Method Frames: (").append(this.className).append(".").append(name).append(descriptor).append(")").toString());
    }

    mv = new FrameInjectingMethodVisitor2(mv, access, this.className, name, descriptor, this.superName, this.debug);

    return mv;
  }
}
