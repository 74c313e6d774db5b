/*
 * Second pass over a class whose natives were already renamed with the prefix from gNWP(). It
 * remembers each prefixed native as its unprefixed name plus descriptor. When a non-native method
 * with exactly that name and descriptor follows, its body is routed through NativeStubVisitor.
 * Order matters: a method seen before its native is left untouched.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.instrument.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;
import java.util.Set;

public final class NativeMethodCollector extends ClassVisitor
{
  private final Set collectedNatives;
  private final String nativePrefix;

  public NativeMethodCollector(ClassVisitor paramClassVisitor, NPI paramPrefixSource)
  {
    super(458752, paramClassVisitor);

    collectedNatives = new HashSet();
    // Read once per class; it has to be the same prefix that was used when renaming, or nothing
    // matches.
    nativePrefix = paramPrefixSource.gNWP();
  }

  public final void visit(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    super.visit(paramInt1, paramInt2, paramString1, paramString2, paramString3, paramArrayOfString);
  }

  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    MethodVisitor localMethodVisitor = super.visitMethod(paramInt, paramString1, paramString2, paramString3, paramArrayOfString);

    if (localMethodVisitor == null) {
      return null;
    }
    // Remember prefixed natives so the matching wrapper method can be recognized later in the class.
    if (((paramInt & 0x100) != 0) && (paramString1.startsWith(nativePrefix))) {
      // For prefix "p_" and a native "p_read" with descriptor "(I)I", the set gets "read(I)I".
      String str = paramString1.substring(nativePrefix.length());
      collectedNatives.add(str + paramString2);
      return localMethodVisitor;
    }

    // Removing the entry means each native marks at most one later method.
    if (!collectedNatives.remove(paramString1 + paramString2)) {
      return localMethodVisitor;
    }
    return new NativeStubVisitor(localMethodVisitor);
  }
}
