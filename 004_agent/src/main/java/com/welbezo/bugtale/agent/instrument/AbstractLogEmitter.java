/*
 * Base for emitters that patch logging-library methods. createVisitor reads limits from the
 * context's CRI attachment and gives the context this object's LogEmitter. At each patched site,
 * emitLogCall then writes a guarded call that reports the event. The static helpers each emit one
 * or two instructions and return the running counter that every emit method passes along.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.a.i.CRI;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class AbstractLogEmitter extends MethodProvider {

  private final int siteId;
  private final LogEmitter emitter;

  /**
   * Written by createVisitor and baked into the bytecode as a constant by emitLogCall, so a site
   * gets whatever the latest createVisitor stored.
   */
  private volatile int maxMessages;

  protected AbstractLogEmitter(int id) {
    this.siteId = id;
    // createEmitter runs inside this constructor, before any subclass field is assigned.
    this.emitter = createEmitter();
  }

  protected abstract LogEmitter createEmitter();

  @Override
  public final MethodContext createVisitor(MethodContext ctx) {
    // With no emitter the method is left unpatched.
    if(emitter == null)
      return null;
      
    // Reset on every call so an earlier context's limit is not reused; only a positive CRI count
    // replaces -1, and minLevel stays 0 unless XLLC.iVLL accepts the CRI value.
    maxMessages = -1;
    int minLevel = 0;

    if(ctx.attachment instanceof CRI) {
      CRI info = ((CRI)ctx.attachment);
      if(info.getMaxMessageCount() > 0)
        maxMessages = info.getMaxMessageCount();
      if(XLLC.iVLL(info.getMinLogLevel()))
        minLevel = info.getMinLogLevel();
    }

    XLLC.icmll(minLevel);

    ctx.emitter = emitter;
    ctx.returnGuard = new ReturnGuardVisitor(ctx.createVisitor(10));
    return ctx;
  }
  
  /**
   * After the InsnHelper count check, the emitted code pushes siteId and the emitter's level and
   * calls XLLC.sl. A false result jumps to l and skips the report; otherwise it pushes
   * maxMessages, siteId and the emitter's values and calls CH.l. Each instruction adds one to the
   * counter.
   */
  protected final int emitLogCall(MethodVisitor m, int slot, LogEmitter emitter) {
    final Label l = new Label();
    slot = InsnHelper.emitCountLoad(m, slot, CyderConstants.CerebroCallsCount);
    slot = InsnHelper.emitCountBranch(m, slot, l, CyderConstants.CerebroCallsCount);
    
    slot++; ASMUtil.visitIntConst(m, siteId);
    slot = emitter.emitLevel(m, slot);
    slot++; m.visitMethodInsn(Opcodes.INVOKESTATIC, XLLC.CLASS_INTERNAL_NAME, "sl", "(II)Z", false);
    slot++; m.visitJumpInsn(Opcodes.IFEQ, l);
    
    slot++; ASMUtil.visitIntConst(m, maxMessages);
    slot++; ASMUtil.visitIntConst(m, siteId);
    slot = emitter.emitCall(m, slot);
    slot++; m.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CH.class), "l", CH.L_METHOD_DESC, false);
    
    m.visitLabel(l);
    return slot;
  }

  protected static int emitLoadLogger(MethodVisitor m, int slot) {
    return InsnHelper.emitCountStep(m, slot, CyderConstants.CerebroCallsCount);
  }
    
  protected static int emitNullArg(MethodVisitor m, int slot) {
    slot++;
    m.visitInsn(Opcodes.ACONST_NULL);
    return slot;
  }

  protected final int emitNullArgs(MethodVisitor m, int n, int slot) {
    while(n-- > 0)
      slot = emitNullArg(m, slot);
    return slot;
  }

  protected static int emitLoadVar(MethodVisitor m, int var, int slot) {
    slot++;
    m.visitVarInsn(Opcodes.ALOAD, var);
    return slot;
  }

  protected static int emitBoxedInt(MethodVisitor m, int value, int slot) {
    slot++; ASMUtil.visitIntConst(m, value);
    slot++; m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
    return slot;
  }

  protected static int emitCurrentTimeMillis(MethodVisitor m, int slot) {
    slot++; m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
    slot++; m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
    return slot;
  }

  /**
   * Loads local 5 when isTrue and pushes null otherwise; the counter advanced and returned is
   * freeSlot, not slot.
   */
  protected final int emitFlagArg(MethodVisitor m, int slot, boolean isTrue, int freeSlot) {
    if(isTrue) { freeSlot++; m.visitVarInsn(Opcodes.ALOAD, 5); return freeSlot; }
    else       return emitNullArg(m, freeSlot);
  }
}
