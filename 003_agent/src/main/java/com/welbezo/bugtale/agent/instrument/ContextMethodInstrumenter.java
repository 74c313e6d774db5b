/*
 * Emits the entry and exit code for one configured context method. The code keeps the current
 * thread's ContextHash and WeakContextHash fields up to date, so that nested context methods make
 * the DH.csh and CH.te calls only at the outermost level. instrumentEntry takes a long timestamp
 * slot and an int flag slot from localSlots, and sets the flag only when this call actually enters
 * a context. instrumentEnd reads that flag and those slots, so it relies on instrumentEntry having
 * emitted its stores. Every helper returns the running instruction count pos, increased by what it
 * emitted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

import static com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes.*;

/**
 * Instruments context methods: keeps the thread's context hashes up to date and reports the start and end of each context.
 */
public final class ContextMethodInstrumenter implements CodeEmitter
{
    private final String className;
    private final String methodName;
    private final String desc;
    private final ContextSpec config;
    /**
     * Keyed by method name plus descriptor. A null or -1 value means instrumentEntry emits
     * nothing.
     */
    private final Map localSlots;
    private final String methodKey;
    private final boolean debug;

    /**
     * Comes from CCU.cC, or is -1 when that call threw. -1 suppresses the DH.cfh call at exit and
     * is still passed to the delegate call.
     */
    private int slot;

    /**
     * Both stay -1 until instrumentEntry finds a reserved slot for this method.
     */
    private int flagSlot;
    private int valueSlot;


    public ContextMethodInstrumenter(Map localSlots, int slot, ContextSpec config, String className, String methodName, String methodDesc, boolean debugCode)
    {
        this.localSlots = localSlots;
        this.config = config;
        this.debug = debugCode;

        this.className = className;
        this.methodName = methodName;
        this.desc = methodDesc;
        this.methodKey = methodName + methodDesc;
        this.slot = slot;
        flagSlot = -1;
        valueSlot = -1;
    }

    @Override
    public final int instrumentEntry(int pos, MethodVisitor mv, String methodName, String methodDesc)
    {
        // With no reserved slot there are no locals to use, so nothing is emitted and pos comes
        // back unchanged.
        Integer newSlot = (Integer) localSlots.get(methodKey);
        if ((newSlot == null) || (newSlot.equals(-1))) {
            return pos;
        }

        // The long timestamp takes two slots after the base slot. Example: base 5 gives valueSlot
        // 6 (slots 6 and 7) and flagSlot 8. Both locals are initialized before any branch, so the
        // exit code can always read them, and the flag stays false on paths that skip the context.
        valueSlot = newSlot + 1;
        flagSlot = valueSlot + 2;

        // valueSlot = 0;
        pos++; mv.visitInsn(LCONST_0);
        pos++; mv.visitVarInsn(LSTORE, valueSlot);

        // flagSlot = false;
        pos++; mv.visitInsn(ICONST_0);
        pos++; mv.visitVarInsn(ISTORE, flagSlot);

        // Weak entry runs only when no context is active (ContextHash is 0). It then sets both
        // hashes to this method's hash.
        if (!config.strong) // if its a weak transaction
        {
            Label end = new Label();

            pos = emitContextHashCheck(mv, pos, RuntimeField.ContextHash, end); // if (thread.ctx$ != 0) goto end;

            if (debug)
                pos = InsnHelper.emitPrintln(mv, pos, "In CTX (weak) Instrumentation for: " + methodKey);

            pos = emitCerebroStart(mv, pos); // DH.csh();
            pos = emitStoreSlot(mv, pos); // valueSlot = System.nanoTime();
            pos = emitDelegate(mv, pos, true);
            pos = emitContextStore(mv, pos, config.contextHash, true); // thread.ctx$ = thread.wctx$ = <config.contextHash>;
            pos = emitSetFlagTrue(mv, pos);

            if (debug)
                pos = emitThreadFieldsDump(mv, pos, "Thread fields at the start of weak context method " + methodKey);

            mv.visitLabel(end);
        }
        else
        {
            // Strong entry is skipped when ContextHash differs from WeakContextHash, a state that
            // only a strong entry leaves behind. When the two are equal and nonzero, a weak
            // context is open, so DH.csh is jumped over while ContextHash and the flag are still
            // set. Example: with weak hash A open, a strong method B leaves ContextHash B and
            // WeakContextHash A.
            Label mainBlockEnd = new Label();
            Label mainBlock = new Label();

            // if (thread.ctx$ != thread.wctx$) goto mainBlockEnd;
            pos += InsnHelper.emitCurrentThread(mv) + InsnHelper.emitGetField(mv, RuntimeField.ContextHash);
            pos += InsnHelper.emitCurrentThread(mv) + InsnHelper.emitGetField(mv, RuntimeField.WeakContextHash);
            pos++; mv.visitInsn(Opcodes.LCMP);
            pos++; mv.visitJumpInsn(IFNE, mainBlockEnd);
            pos = emitContextHashCheck(mv, pos, RuntimeField.ContextHash, mainBlock); // if (thread.ctx$ != 0) goto mainBlock;

            if (debug)
                pos = InsnHelper.emitPrintln(mv, pos, "In CTX (strong) Instrumentation for: " + methodKey);

            pos = emitCerebroStart(mv, pos); // DH.csh();
            mv.visitLabel(mainBlock);

            pos = emitStoreSlot(mv, pos); // valueSlot = System.nanoTime();
            pos = emitDelegate(mv, pos, false);
            pos = emitContextStore(mv, pos, config.contextHash, false); // thread.ctx$ = <config.contextHash>;
            pos = emitSetFlagTrue(mv, pos); // flagSlot = true;

            if (debug)
                pos = emitThreadFieldsDump(mv, pos, "Thread fields at the start of strong context method " + methodKey);

            mv.visitLabel(mainBlockEnd);
        }

        return pos;
    }

    @Override
    public final int instrumentEnd(int pos, MethodVisitor mv, boolean exceptional)
    {
        // A weak exit clears both hashes only if its own entry set the flag. A nested weak call
        // that was skipped at entry therefore leaves the outer context in place.
        if(!config.strong) // if its a weak transaction
        {
            Label end = new Label();

            pos = emitFlagCheck(mv, pos, end); // if (flagSlot == false) goto end;
            pos = emitCerebroFinish(mv, pos, exceptional); // DH.cfh(..., valueSlot, exceptional);
            pos = ParallaxEmitter.emitDelegateEnd(mv, pos, true);
            pos = emitCerebroEnd(mv, pos, exceptional); // CH.te();
            pos = emitContextStore(mv, pos, 0, true); // thread.ctx$ = thread.wctx$ = 0;

            if (debug)
                pos = emitThreadFieldsDump(mv, pos, "Thread fields at the end of weak context method " + methodKey);

            mv.visitLabel(end);
        }
        else
        {
            Label mainBlock = new Label();
            Label mainBlockEnd = new Label();

            pos = emitFlagCheck(mv, pos, mainBlockEnd); // if (flagSlot == false) goto mainBlockEnd;
            pos = emitCerebroFinish(mv, pos, exceptional); // DH.cfh(..., valueSlot, exceptional);
            pos = ParallaxEmitter.emitDelegateEnd(mv, pos, false);

            // A nonzero WeakContextHash means an enclosing weak context is still open, so CH.te is
            // left to that context's exit.
            pos = emitContextHashCheck(mv, pos, RuntimeField.WeakContextHash, mainBlock); // if (thread.wctx$ != 0) goto mainBlock;
            pos = emitCerebroEnd(mv, pos, exceptional); // CH.te();
            mv.visitLabel(mainBlock); // mainBlock:

            // Restores ContextHash from WeakContextHash. Example: ContextHash B with
            // WeakContextHash A becomes A, and with no weak context it becomes 0. DUP keeps the
            // thread reference for the putfield after the getfield consumes one copy.
            pos +=  InsnHelper.emitCurrentThread(mv); // thread.ctx$ = thread.wctx$;
            pos++; mv.visitInsn(Opcodes.DUP);
            pos += InsnHelper.emitGetField(mv, RuntimeField.WeakContextHash);
            pos += InsnHelper.emitPutField(mv, RuntimeField.ContextHash);

            if (debug)
                pos = emitThreadFieldsDump(mv, pos, "Thread fields at the end of strong context method " + methodKey);

            mv.visitLabel(mainBlockEnd);
        }

        return pos;
    }

    /**
     * The flag is stored as int 0 or 1, so IFEQ branches exactly when entry did not enter the
     * context.
     */
    private int emitFlagCheck(MethodVisitor mv, int pos, Label jumpLabel)
    {
        // if (flagSlot == false) goto jumpLabel;
        pos++; mv.visitVarInsn(ILOAD, flagSlot);
        pos++; mv.visitJumpInsn(IFEQ, jumpLabel);
        return pos;
    }

    /**
     * Both hashes are longs, so the field is compared with 0L through LCMP before IFNE branches.
     */
    private static int emitContextHashCheck(MethodVisitor mv, final int pos, final RuntimeField whichHash, final Label jumpLabel)
    {
        int newPos = pos;

        // if (thread.<whichHash> != 0) goto jumpLabel;
        newPos += InsnHelper.emitCurrentThread(mv);
        newPos += InsnHelper.emitGetField(mv, whichHash);
        newPos++; mv.visitInsn(LCONST_0);
        newPos++; mv.visitInsn(Opcodes.LCMP);
        newPos++; mv.visitJumpInsn(IFNE, jumpLabel);

        return newPos;
    }

                    // thread.ctx$ = <contextHash>; and, if defineWeakContext, thread.wctx$ = <contextHash>;
    private static int emitContextStore(final MethodVisitor mv, int pos, final long contextHash, final boolean defineWeakContext)
    {
        int newPos = pos;

        newPos += InsnHelper.emitCurrentThread(mv);
        newPos += InsnHelper.emitLong(mv, contextHash);
        newPos += InsnHelper.emitPutField(mv, RuntimeField.ContextHash);

        if (defineWeakContext)
        {
            newPos += InsnHelper.emitCurrentThread(mv);
            newPos += InsnHelper.emitLong(mv, contextHash);
            newPos += InsnHelper.emitPutField(mv, RuntimeField.WeakContextHash);
        }

        return newPos;
    }

    private int emitSetFlagTrue(MethodVisitor mv, int pos)
    {
        // flagSlot = true;
        pos++; mv.visitInsn(ICONST_1);
        pos++; mv.visitVarInsn(ISTORE, flagSlot);
        return pos;
    }

    /**
     * Each field load is emitted before appendObjectToPrint runs, because Java evaluates the pos +
     * ... argument left to right. POP2 then removes two stack slots, matching the width of the
     * loaded long hash.
     */
    private static int emitThreadFieldsDump(MethodVisitor mv, int pos, String msg)
    {
        pos = InsnHelper.emitPrintln(mv, pos, msg); // PrintWriter(System.out).println(msg);
        pos = InsnHelper.appendObjectToPrint(mv, pos + InsnHelper.emitCurrentThread(mv) + InsnHelper.emitGetField(mv, RuntimeField.ContextHash), "thread.ctx$: "); // PrintWriter(System.out).println(thread.ctx$);
        pos++; mv.visitInsn(POP2);
        pos = InsnHelper.appendObjectToPrint(mv, pos + InsnHelper.emitCurrentThread(mv) + InsnHelper.emitGetField(mv, RuntimeField.WeakContextHash), "thread.wctx$: "); // PrintWriter(System.out).println(thread.wctx$);
        pos++; mv.visitInsn(POP2);
        return pos;
    }

    // valueSlot = System.nanoTime();
    private int emitStoreSlot(MethodVisitor mv, int pos)
    {
        pos += InsnHelper.emitNanoTime(mv);
        pos++; mv.visitVarInsn(LSTORE, valueSlot);
        return pos;
    }

    /**
     * Weak and strong entries pass different isWeak values, and instrumentEnd passes the same
     * value to ParallaxEmitter.emitDelegateEnd.
     */
    private int emitDelegate(MethodVisitor mv, final int pos, final boolean isWeak)
    {
        return ParallaxEmitter.emitDelegateCall(mv, pos, isWeak, slot, className, methodName, desc);
    }

    // DH.csh()
    private int emitCerebroStart(final MethodVisitor mv, final int pos)
    {
        int newPos = pos;

        if (debug)
            newPos = InsnHelper.emitPrintln(mv, newPos, "Cerebro transaction start for method " + methodKey);

        newPos++; mv.visitMethodInsn(INVOKESTATIC, DH.INTERNAL_NAME, "csh", "()V", false);
        return newPos;
    }

    // DH.cfh(CCU.gC(<slot>), valueSlot, exceptional);
    private int emitCerebroFinish(MethodVisitor mv, int pos, boolean exceptional)
    {
        // Without a slot from CCU.cC there is nothing to pass to CCU.gC, so the whole finish call
        // is left out.
        if (slot == -1) {
            return pos;
        }

        // The argument order is the slot constant (turned into CCU.gC's result), then the two-slot
        // timestamp from valueSlot, then the exceptional flag. Each emitted call is counted as one
        // instruction in pos.
        pos++; mv.visitLdcInsn(slot);
        pos++; mv.visitMethodInsn(INVOKESTATIC, CCU.INTERNAL_NAME, "gC", CCU.GC_METHOD_DESC, false);
        pos++; mv.visitVarInsn(LLOAD, valueSlot);
        pos++; ASMUtil.visitBoolConst(mv, exceptional);
        pos++; mv.visitMethodInsn(INVOKESTATIC, DH.INTERNAL_NAME, "cfh", DH.CTX_FINISHED_METHOD_DESC, false);
        return pos;
    }

    // CH.te();
    private int emitCerebroEnd(MethodVisitor mv, int pos, boolean exceptional)
    {
        int newPos = pos;

        if (debug)
            newPos = InsnHelper.emitPrintln(mv, pos, "Cerebro transaction end for method " + methodKey + " isTragic: " + exceptional);

        newPos++; mv.visitMethodInsn(INVOKESTATIC, CH.INTERNAL_NAME, "te", "()V", false);
        return newPos;
    }
}
