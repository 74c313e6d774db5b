package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NWI;
import com.welbezo.bugtale.agent.a.n.NWDC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class NativeMethodWrapper extends ClassVisitor
{
  private final String nativePrefix;
  private String className;

  public NativeMethodWrapper(ClassVisitor paramClassVisitor, NWI paramPrefixProvider)
  {
    super(458752, paramClassVisitor);
    nativePrefix = paramPrefixProvider.gNWP();
  }

  public final void visit(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    super.visit(paramInt1, paramInt2, paramString1, paramString2, paramString3, paramArrayOfString);
    className = paramString1;
  }

  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    if ((paramInt & 0x100) == 0) {
      return super.visitMethod(paramInt, paramString1, paramString2, paramString3, paramArrayOfString);
    }
    // The native method is kept under a prefixed name; a non-native wrapper with the original name calls it.
    MethodVisitor localNativeVisitor = super.visitMethod(paramInt, nativePrefix + paramString1, paramString2, paramString3, paramArrayOfString);

    MethodVisitor localMethodVisitor = cv.visitMethod(paramInt & ~0x100, paramString1, paramString2, paramString3, paramArrayOfString);

    MethodSignature localMethodSignature = new MethodSignature(paramInt, paramString1, className, paramString2);

    localMethodVisitor.visitCode();

    Label localLabel1 = new Label();
    Label localLabel2 = new Label();
    Label localLabel3 = new Label();

    localMethodVisitor.visitTryCatchBlock(localLabel1, localLabel2, localLabel3, null);
    localMethodVisitor.visitLabel(localLabel1);
    localMethodVisitor.visitMethodInsn(184, NWDC.TYPE, "ts", "()V", false);

    int i = localMethodSignature.loadArguments(localMethodVisitor);

    if ((localMethodSignature.access & 0x8) != 0)
      localMethodVisitor.visitMethodInsn(184, className, nativePrefix + localMethodSignature.name, localMethodSignature.descriptor, false);
    else {
      localMethodVisitor.visitMethodInsn(182, className, nativePrefix + localMethodSignature.name, localMethodSignature.descriptor, false);
    }

    emitNativeHook(localMethodVisitor);
    int k;
    switch (SortTypeMap.sortToFrameType[localMethodSignature.returnType.sort - 1])
    {
    case 1:
      localMethodVisitor.visitInsn(173);
      k = 2;
      break;
    case 2:
      localMethodVisitor.visitInsn(175);
      k = 2;
      break;
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
      localMethodVisitor.visitInsn(172);
      k = 1;
      break;
    case 8:
      localMethodVisitor.visitInsn(174);
      k = 1;
      break;
    case 9:
      localMethodVisitor.visitInsn(176);
      k = 1;
      break;
    case 10:
      localMethodVisitor.visitInsn(177);
      k = 0;
      break;
    default:
      k = 1;
    }

    CodeSize localCodeSize = new CodeSize(i, k);

    localMethodVisitor.visitLabel(localLabel2);

    localMethodVisitor.visitLabel(localLabel3);

    Object[] arrayOfObject = new Object[localMethodSignature.argumentTypes.size()];
    localMethodSignature.initLocalTypes(arrayOfObject, true);

    localMethodVisitor.visitFrame(0, arrayOfObject.length, arrayOfObject, 1, new Object[] { "java/lang/Throwable" });

    emitNativeHook(localMethodVisitor);

    localMethodVisitor.visitInsn(191);

    int j = localCodeSize.locals;
    localMethodVisitor.visitMaxs(Math.max(localCodeSize.stack, j) + 1, j);

    localMethodVisitor.visitEnd();

    return localNativeVisitor;
  }

  private static void emitNativeHook(MethodVisitor paramMethodVisitor) {
    paramMethodVisitor.visitMethodInsn(184, NWDC.TYPE, "fs", "()V", false);
  }
}
