/*
 * Combines an emitter that forwards to a ServletContextPathTransformer with static helpers used at
 * run time and while weaving. The run-time helpers keep per-thread state in Thread fields. crpi$
 * holds one byte per slot, and the index crbi$ cycles through it. The crb$ table holds values by
 * soft reference. Six context longs are read in a fixed precedence. The emit helpers write
 * bytecode through ASM and return how many instructions they emitted, so callers can add the
 * result to a running count. buildRecord turns a method's access, owner and signature into a hash
 * paired with a context strength.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

import java.lang.ref.SoftReference;
import java.util.Set;

public class ProbeCodegen
  implements LogCallEmitter
{
  private ServletContextPathTransformer delegate;

  protected ProbeCodegen(ServletContextPathTransformer paramServletContextPathTransformer)
  {
    this.delegate = paramServletContextPathTransformer;
  }

  @Override
  public final int emitForSignature(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    return this.delegate.visitContextStart(paramMethodVisitor, paramInt);
  }

  @Override
  public final int emitForFlag(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean)
  {
    return this.delegate.visitContextEnd(paramMethodVisitor, paramInt);
  }

    public static boolean hasSlots(Thread paramThread) {
        return (paramThread.crpi$ != null);
    }

  /**
   * Resets the index to 0 and replaces the byte array, which drops earlier per-slot bytes; the
   * crb$ table is left as it is.
   */
  public static void initSlots(Thread paramThread, int paramInt)
  {
      paramThread.crbi$ = 0;
      paramThread.crpi$ = new byte[paramInt];
  }

  /**
   * slotCount, slotByte, advanceSlot and storeLocals read crpi$ directly, so initSlots must
   * already have run for the thread.
   */
  public static int slotCount(Thread paramThread)
  {
    return paramThread.crpi$.length;
  }

  public static byte slotByte(Thread paramThread, int paramInt)
  {
    return paramThread.crpi$[paramInt];
  }

  /**
   * Reads crb$[paramInt1][paramInt2] into entry paramInt1 of paramLocalSlots. The entry is set to
   * null first, so it stays null when the table, the row or the cell is missing. A cell whose soft
   * reference the collector has cleared also gives null and marks paramEmitState failed.
   */
  public static void restoreLocal(Thread paramThread, int paramInt1, LocalSlots paramLocalSlots, int paramInt2, EmitState paramEmitState) {
    paramLocalSlots.put(paramInt1, null);
    if (paramThread.crb$ != null) {
      Object[] arrayOfObject;
      if ((arrayOfObject = paramThread.crb$[paramInt1]) != null)
      {
        Object localObject;
        if ((localObject = arrayOfObject[paramInt2]) != null) {
          SoftReference localSoftReference = (SoftReference)localObject;
          localObject = localSoftReference.get();
          if (localObject == null) {
            paramEmitState.markFailed();
          }
          paramLocalSlots.put(paramInt1, localObject);
        }
      }
    }
  }

  public static int currentSlot(Thread paramThread)
  {
    return paramThread.crbi$;
  }

    public static void advanceSlot(Thread paramThread) {
        // The slots form a ring: with 4 slots, index 3 advances to 0.
        paramThread.crbi$ = ((paramThread.crbi$ + 1) % paramThread.crpi$.length);
    }

  /**
   * Records one slot. Its byte goes to crpi$[paramInt1], and the twelve values go to column
   * paramInt1 of rows 0 to 11 of crb$. paramInt2 is the length a row gets when it is first
   * created.
   */
  public static void storeLocals(Thread paramThread, int paramInt1, int paramInt2, byte paramByte, Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5, Object paramObject6, Object paramObject7, Object paramObject8, Object paramObject9, Object paramObject10, Object paramObject11, Object paramObject12)
  {
      paramThread.crpi$[paramInt1] = paramByte;
      if (paramThread.crb$ == null) {
          // The table is created lazily with one row per value position; the rows themselves are
          // created by storeSoftRef.
          paramThread.crb$ = new Object[12][];
      }
      storeSoftRef(paramThread, paramObject1, 0, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject2, 1, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject3, 2, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject4, 3, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject5, 4, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject6, 5, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject7, 6, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject8, 7, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject9, 8, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject10, 9, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject11, 10, paramInt1, paramInt2);
      storeSoftRef(paramThread, paramObject12, 11, paramInt1, paramInt2);

}

  /**
   * Nulls every cell of row paramInt of crb$, which holds the values stored at that position for
   * all slots. A missing table or row leaves nothing to do.
   */
  public static void clearSlot(Thread paramThread, int paramInt)
  {
      Object[] arrayOfObject;
      if (paramThread.crb$ == null) return;
      if ((arrayOfObject = paramThread.crb$[paramInt]) == null) return;
      for (int i = 0; i < arrayOfObject.length; i++)
          arrayOfObject[i] = null;
  }

  public static void storeSoftRef(Thread paramThread, Object paramObject, int paramInt1, int paramInt2, int paramInt3)
  {
      // A row is created only when a non-null value arrives. Once the row exists, a null value is
      // written too, so an old value in that cell is cleared instead of kept. A row keeps the
      // length it got at creation.
      if (paramObject != null)
          if (paramThread.crb$[paramInt1] == null)
              paramThread.crb$[paramInt1] = new Object[paramInt3];
      if (paramThread.crb$[paramInt1] != null)
          paramThread.crb$[paramInt1][paramInt2] = toSoftRef(paramObject);
  }

  public static SoftReference toSoftRef(Object paramObject)
  {
    if (paramObject != null) {
      return new SoftReference(paramObject);
    }
    return null;
  }

  // Decrements the given int field of the current thread.
  public static int emitEnterProbe(MethodVisitor visitor, int pos, ContextField field) {
    // Stack trace: thread, thread, value, value - 1; PUTFIELD then consumes the thread and the new
    // value. The count grows by six.
    pos += emitCurrentThread(visitor);
    pos++;
    visitor.visitInsn(Opcodes.DUP);
    pos += emitGetThreadField(visitor, field);
    pos++;
    visitor.visitInsn(Opcodes.ICONST_1);
    pos++;
    visitor.visitInsn(Opcodes.ISUB);
    pos += emitPutThreadField(visitor, field);
    return pos;
  }

  // Increments the given int field of the current thread.
  public static int emitExitProbe(MethodVisitor visitor, int pos, ContextField field) {
    // These are the same six instructions as emitEnterProbe but with IADD, so an enter and an exit
    // around a region leave the field at its starting value.
    pos += emitCurrentThread(visitor);
    pos++;
    visitor.visitInsn(Opcodes.DUP);
    pos += emitGetThreadField(visitor, field);
    pos++;
    visitor.visitInsn(Opcodes.ICONST_1);
    pos++;
    visitor.visitInsn(Opcodes.IADD);
    pos += emitPutThreadField(visitor, field);
    return pos;
  }

  /**
   * Jumps to label when the thread field is not 1; only an equal value falls through.
   */
  public static int emitCompareJump(MethodVisitor visitor, int pos, Label label, ContextField field) {
    return emitCompareJumpOp(visitor, pos, label, field, Opcodes.ICONST_1);
  }

    /**
     * opcode must be a single no-operand instruction that pushes an int. For example, ICONST_0
     * makes the jump taken whenever the field is not 0.
     */
    public static int emitCompareJumpOp(MethodVisitor visitor, int pos, Label label, ContextField field, int opcode) {
        pos += emitCurrentThread(visitor);
        pos += emitGetThreadField(visitor, field);

        pos++;
        visitor.visitInsn(opcode);
        pos++;
        visitor.visitJumpInsn(Opcodes.IF_ICMPNE, label);

    return pos;
  }

  public static int emitPrintln(MethodVisitor paramMethodVisitor, int paramInt, String paramString)
  {
    paramInt++; paramMethodVisitor.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

    paramInt++; paramMethodVisitor.visitLdcInsn(paramString);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

    return paramInt;
  }

  /**
   * Prints the prefix followed by the single-slot value on top of the stack, and leaves that value
   * in place. Stack trace: v, v, sb, sb, prefix; the constructor leaves v, v, sb; SWAP and append
   * leave v, sb; toString, System.out and SWAP give v, out, string; println leaves v. paramString2
   * must be the append descriptor for the value's type.
   */
  public static int emitPrintAppend(MethodVisitor paramMethodVisitor, int paramInt, String paramString1, String paramString2)
  {
    paramInt++; paramMethodVisitor.visitInsn(89);

    paramInt++; paramMethodVisitor.visitTypeInsn(187, "java/lang/StringBuilder");

    paramInt++; paramMethodVisitor.visitInsn(89);

    paramInt++; paramMethodVisitor.visitLdcInsn(paramString1);

    paramInt++; paramMethodVisitor.visitMethodInsn(183, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);

    paramInt++; paramMethodVisitor.visitInsn(95);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/lang/StringBuilder", "append", paramString2, false);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);

    paramInt++; paramMethodVisitor.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

    paramInt++; paramMethodVisitor.visitInsn(95);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

    return paramInt;
  }

  public static int emitPrintObject(MethodVisitor paramMethodVisitor, int paramInt, String paramString)
  {
    return emitPrintAppend(paramMethodVisitor, paramInt, paramString, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
  }

  public static int emitPrintInt(MethodVisitor paramMethodVisitor, int paramInt, String paramString)
  {
    return emitPrintAppend(paramMethodVisitor, paramInt, paramString, "(I)Ljava/lang/StringBuilder;");
  }

  /**
   * A long takes two stack slots, so DUP2 copies it, and SWAP cannot move the builder past it.
   * DUP_X2 puts a copy of the builder beneath the long copy, and POP drops the one above, which
   * gives long, builder, long before append(J). The original long stays on the stack.
   */
  public static int emitPrintLong(MethodVisitor paramMethodVisitor, int paramInt, String paramString)
  {
    paramInt++; paramMethodVisitor.visitInsn(92);

    paramInt++; paramMethodVisitor.visitTypeInsn(187, "java/lang/StringBuilder");

    paramInt++; paramMethodVisitor.visitInsn(89);

    paramInt++; paramMethodVisitor.visitLdcInsn(paramString);

    paramInt++; paramMethodVisitor.visitMethodInsn(183, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);

    paramInt++; paramMethodVisitor.visitInsn(91);

    paramInt++; paramMethodVisitor.visitInsn(87);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/lang/StringBuilder", "append", "(J)Ljava/lang/StringBuilder;", false);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);

    paramInt++; paramMethodVisitor.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

    paramInt++; paramMethodVisitor.visitInsn(95);

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

    return paramInt;
  }

  /**
   * Each single-instruction emitter returns 1 so that callers can add it to their count.
   */
  public static int emitCurrentThread(MethodVisitor paramMethodVisitor)
  {
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(Thread.class), "currentThread", "()Ljava/lang/Thread;", false);

    return 1;
  }

  /**
   * GETFIELD needs the thread on the stack. PUTFIELD in the next helper needs the thread with the
   * new value above it.
   */
  public static int emitGetThreadField(MethodVisitor paramMethodVisitor, ContextField paramContextField)
  {
    paramMethodVisitor.visitFieldInsn(180, Type.getInternalName(Thread.class), paramContextField.getFieldName(), paramContextField.getDescriptor());

    return 1;
  }

  public static int emitPutThreadField(MethodVisitor paramMethodVisitor, ContextField paramContextField)
  {
    paramMethodVisitor.visitFieldInsn(181, Type.getInternalName(Thread.class), paramContextField.getFieldName(), paramContextField.getDescriptor());

    return 1;
  }

  public static int emitNanoTime(MethodVisitor paramMethodVisitor)
  {
    paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(System.class), "nanoTime", "()J", false);

    return 1;
  }

  public static int emitPushLong(MethodVisitor paramMethodVisitor, long paramLong)
  {
    // Zero uses LCONST_0 and any other value uses an LDC constant; both count as one instruction.
    if (paramLong == 0L)
      paramMethodVisitor.visitInsn(9);
    else {
      paramMethodVisitor.visitLdcInsn(Long.valueOf(paramLong));
    }
    return 1;
  }

  /**
   * Compares the loader's class name, converted to internal slash form, with one fixed class name.
   */
  public static boolean isOneJarLoader(ClassLoader paramClassLoader) {
    String str = paramClassLoader.getClass().getName();
    str = JavaUtil.toInternalClassName(str);
    return str.equals("com/simontuffs/onejar/JarClassLoader");
  }

  public static TakipiInternalP4AgentBridge createAgentBridge(String paramString1, String paramString2, boolean paramBoolean)
  {
    return new AbstractContextBridge(paramString1, paramString2, true);
  }

  public static String normalizePath(String paramString) {
    if ((paramString == null) || (paramString.isEmpty())) {
      return "";
    }
    paramString = paramString.replace('\\', '/');
    paramString = paramString.replace("*", "");
    paramString = paramString.replace("?", "");
    while (paramString.contains("//")) {
      paramString = paramString.replace("//", "/");
    }
    if (paramString.endsWith("/")) {
      paramString = paramString.substring(0, paramString.length() - 1);
    }
    if (paramString.startsWith("/")) {
      paramString = paramString.substring(1);
    }
    return paramString;
  }

  /**
   * Access eligibility gives the strong flag, an owner match in the primary sets gives the
   * prioritized flag, and a match in the dependency sets gives the deprioritized flag. strengthOf
   * combines the three flags, and the result is paired with the member hash.
   */
  public static CacheEntry buildRecord(int paramInt, MethodFrameDescriptor paramMethodFrameDescriptor) {
    boolean bool1 = isEligible(paramInt, paramMethodFrameDescriptor);
    boolean bool2 = isPrimaryMatch(paramMethodFrameDescriptor);
    boolean bool3 = isDependencyMatch(paramMethodFrameDescriptor);
    long l = hashMember(paramMethodFrameDescriptor);
    return new CacheEntry(l, strengthOf(bool1, bool2, bool3));
  }

  public static boolean hasContext(Thread paramThread) {
    return getContextStrength(paramThread) != Strength.NONE;
  }

  /**
   * The first nonzero field wins, in the order pctx$, ctx$, pwctx$, wctx$, dctx$, dwctx$. NONE
   * comes only when all six are zero.
   */
  public static Strength getContextStrength(Thread paramThread) {
    if (paramThread.pctx$ != 0L) {
      return Strength.STRONG_AND_PRIORITIZED;
    }
    if (paramThread.ctx$ != 0L) {
      return Strength.STRONG;
    }
    if (paramThread.pwctx$ != 0L) {
      return Strength.WEAK_AND_PRIORITIZED;
    }
    if (paramThread.wctx$ != 0L) {
      return Strength.WEAK;
    }
    if (paramThread.dctx$ != 0L) {
      return Strength.STRONG_AND_DEPRIORITIZED;
    }
    if (paramThread.dwctx$ != 0L) {
      return Strength.WEAK_AND_DEPRIORITIZED;
    }
    return Strength.NONE;
  }

  /**
   * Uses the same order as getContextStrength; when all six fields are zero, the final dwctx$ read
   * returns 0.
   */
  public static long getContextValue(Thread paramThread) {
    if (paramThread.pctx$ != 0L) {
      return paramThread.pctx$;
    }
    if (paramThread.ctx$ != 0L) {
      return paramThread.ctx$;
    }
    if (paramThread.pwctx$ != 0L) {
      return paramThread.pwctx$;
    }
    if (paramThread.wctx$ != 0L) {
      return paramThread.wctx$;
    }
    if (paramThread.dctx$ != 0L) {
      return paramThread.dctx$;
    }
    return paramThread.dwctx$;
  }

  public static Strength strengthOf(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) {
    // The three flags are packed as decimal digits: strong, prioritized, deprioritized.
    int i = (paramBoolean1 ? 100 : 0) + (paramBoolean2 ? 10 : 0) + (paramBoolean3 ? 1 : 0);
    // Each of the eight combinations has a case, so the NONE at the end is never reached. When
    // both prioritized and deprioritized are set, as in 11 and 111, deprioritized wins. Example:
    // strong and prioritized give 100 + 10 = 110, which is STRONG_AND_PRIORITIZED.
    switch (i) {
    case 0:
      return Strength.WEAK;
    case 1:
    case 11:
      return Strength.WEAK_AND_DEPRIORITIZED;
    case 10:
      return Strength.WEAK_AND_PRIORITIZED;
    case 100:
      return Strength.STRONG;
    case 101:
    case 111:
      return Strength.STRONG_AND_DEPRIORITIZED;
    case 110:
      return Strength.STRONG_AND_PRIORITIZED;
    }

    return Strength.NONE;
  }

  /**
   * paramInt is tested against the 0x7600 mask and the descriptor's own access value against the
   * 0x114A mask; both must have none of their masked bits set.
   */
  public static boolean isEligible(int paramInt, MethodFrameDescriptor paramMethodFrameDescriptor) {
    if (!hasPrimaryAccess(paramInt)) {
      return false;
    }
    if (!hasSecondaryAccess(paramMethodFrameDescriptor.getAccess())) {
      return false;
    }
    return true;
  }

  public static boolean hasPrimaryAccess(int paramInt) {
    return (paramInt & 0x7600) == 0;
  }

  public static boolean hasSecondaryAccess(int paramInt) {
    return (paramInt & 0x114A) == 0;
  }

  public static long hashMember(MethodFrameDescriptor paramMethodFrameDescriptor) {
    // The hashed key is the owner, a dot, the name and the descriptor, as in a/B.run()V.
    String str = paramMethodFrameDescriptor.getOwner() + "." + paramMethodFrameDescriptor.getName() + paramMethodFrameDescriptor.getDesc();
    return UniversalHasher.hash(str);
  }

  public static boolean isPrimaryMatch(MethodFrameDescriptor paramMethodFrameDescriptor)
  {
    return matchesOwner(paramMethodFrameDescriptor, TT.c.pCL,
            TT.c.pPA);
  }

  public static boolean isDependencyMatch(MethodFrameDescriptor paramMethodFrameDescriptor) {
    return matchesOwner(paramMethodFrameDescriptor, TT.c.dCL,
            TT.c.dPA);
  }

  /**
   * An exact owner name in paramSet1 matches at once. Otherwise, the owner's package name matches
   * when it starts with any entry of paramSet2. This is a plain string comparison, so a prefix
   * also matches a package whose name merely begins with the same characters.
   */
  public static boolean matchesOwner(MethodFrameDescriptor paramMethodFrameDescriptor, Set paramSet1, Set paramSet2) {
    String str1 = paramMethodFrameDescriptor.getOwner();
    String str2 = JavaUtil.toPackageName(str1);
    if (paramSet1.contains(str1)) {
      return true;
    }
    for (String str3 : (Set<String>) paramSet2) {
      if (str2.startsWith(str3)) {
        return true;
      }
    }

    return false;
  }
}
