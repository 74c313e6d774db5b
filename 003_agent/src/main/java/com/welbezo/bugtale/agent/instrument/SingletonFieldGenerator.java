/*
 * Generates a stub class that holds one instance of itself. The static initializer constructs the
 * instance and stores it in the private static synthetic field dI, and the instance body returns
 * that field. The method-entry prefix raises ReqInvStats.rSC<id> when the counter id lies in
 * 1..1000.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class SingletonFieldGenerator extends StubClassBuilder
{
  private final int counterId;
  private final String descriptor;

  public SingletonFieldGenerator(String paramString, Object paramObject)
  {
    super(paramString);

    // Field type is the class itself; for example, "a/B" gives "La/B;".
    descriptor = ("L" + paramString + ";");

    // A null id becomes 0, which disables the counter prefix.
    if (paramObject == null)
      counterId = 0;
    else
      counterId = ((Integer)paramObject).intValue();
  }

  protected final void emitExtraMembers(ClassVisitor paramClassVisitor)
  {
    // 4106 is private, static and synthetic.
    paramClassVisitor.visitField(4106, "dI", descriptor, null, null);
  }

  protected final void emitClassHeader(ClassVisitor paramClassVisitor)
  {
    // 4105 is public, static and synthetic; the initializer calls this class's no-arg constructor,
    // which therefore has to exist.
    MethodVisitor localMethodVisitor = paramClassVisitor.visitMethod(4105, "<clinit>", "()V", null, null);

    localMethodVisitor.visitCode();
    localMethodVisitor.visitTypeInsn(187, name);
    localMethodVisitor.visitInsn(89);
    localMethodVisitor.visitMethodInsn(183, name, "<init>", "()V", false);
    localMethodVisitor.visitFieldInsn(179, name, "dI", descriptor);
    localMethodVisitor.visitInsn(177);
    // new followed by dup leaves two references, hence a max stack of 2; no locals are used.
    localMethodVisitor.visitMaxs(2, 0);
    localMethodVisitor.visitEnd();
  }

  protected final void emitInstanceBody(MethodVisitor paramMethodVisitor)
  {
    paramMethodVisitor.visitFieldInsn(178, name, "dI", descriptor);

    // areturn of the shared instance, so every call gets the same object.
    paramMethodVisitor.visitInsn(176);
  }

  protected final void emitMEnterPrefix(MethodVisitor paramMethodVisitor)
  {
    if ((counterId <= 0) || (counterId > 1000)) {
      return;
    }
    // For id 7 this targets ReqInvStats.rSC7: the static int is read, 1 is added, and the sum is
    // written back.
    String str = "rSC" + counterId;
    paramMethodVisitor.visitFieldInsn(178, "com/welbezo/bugtale/agent/stats/ReqInvStats", str, "I");

    paramMethodVisitor.visitInsn(4);

    paramMethodVisitor.visitInsn(96);

    paramMethodVisitor.visitFieldInsn(179, "com/welbezo/bugtale/agent/stats/ReqInvStats", str, "I");
  }

  protected final void emitMEnterSuffix(MethodVisitor paramMethodVisitor) {
    // getstatic plus iconst_1 need two stack slots.
    paramMethodVisitor.visitMaxs(2, 0);
  }
}
