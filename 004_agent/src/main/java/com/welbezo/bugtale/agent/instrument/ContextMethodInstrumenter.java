/*
 * Emits bytecode that opens and closes a per-thread context around a target method, using two long
 * thread fields: ctx$ holds the active context hash and wctx$ the hash of a weak context.
 * emitForSignature emits the opening code and must run before emitForFlag, because it chooses the
 * local slots that emitForFlag reads. A weak method claims the context only when ctx$ is 0. A
 * strong method may also claim it inside a weak one and hands ctx$ back on exit. A 0/1 owner flag
 * in tempSlot records whether this invocation claimed the context, so only the owner emits the
 * closing work.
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

public final class ContextMethodInstrumenter implements LogCallEmitter {

    /**
     * Maps name plus descriptor to the method's highest used local; maxSlot + 1 becomes the first
     * reserved local.
     */
    private final Map slotsByKey;
    private final ContextConfig config;
    private final boolean debug;
    private final String className;
    private final String methodName;
    private final String descriptor;
    private final String fullName;

    /**
     * -1 when no id was obtained; emitContextFinish then emits nothing.
     */
    private int methodId;
    /**
     * Local holding a long start time, which takes two slots; -1 until emitForSignature computes it.
     */
    private int slotIndex;
    /**
     * Local holding the 0/1 owner flag, placed at slotIndex + 2 because the long in slotIndex
     * fills two slots.
     */
    private int tempSlot;

    public ContextMethodInstrumenter(Map slotsByKey, int methodId, ContextConfig config,
                                     String className, String methodName, String descriptor, boolean debug)
    {
        this.slotsByKey = slotsByKey;
        this.config = config;
        this.debug = debug;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.fullName = methodName + descriptor;
        this.methodId = methodId;
        this.tempSlot = -1;
        this.slotIndex = -1;
    }

    @Override
    public final int emitForSignature(int stackSize, MethodVisitor visitor, String className, String methodName)
    {
        Integer maxSlot = (Integer)slotsByKey.get(fullName);

        // With no entry or -1, the method is left untouched and the stack size is reported
        // unchanged.
        if (maxSlot == null || maxSlot.equals(-1)) {
            return stackSize;
        }

        // Example: maxSlot 4 gives slotIndex 5 (the long uses 5 and 6) and tempSlot 7.
        this.slotIndex = maxSlot + 1;
        this.tempSlot = slotIndex + 2;

        // LCONST_0
        // LSTORE slotIndex
        // ICONST_0
        // ISTORE tempSlot
        stackSize++; visitor.visitInsn(Opcodes.LCONST_0);
        // Both locals are zeroed up front so every later path, including jumps past the setup,
        // loads an assigned value; the verifier rejects loads of unassigned locals. Each emitted
        // instruction adds one to stackSize, whether it pushes, pops or stores.
        stackSize++; visitor.visitVarInsn(Opcodes.LSTORE, slotIndex);
        stackSize++; visitor.visitInsn(Opcodes.ICONST_0);
        stackSize++; visitor.visitVarInsn(Opcodes.ISTORE, tempSlot);

        Label end = new Label();
        Label startTask = new Label();

        // Weak path: the guard jumps to end when ctx$ is non-zero, so a weak method only claims an
        // idle thread. It then starts the transaction, stores the start time, runs the threshold
        // check with fwdOnce true, writes its hash to both ctx$ and wctx$, and sets the owner
        // flag.
        if (config.strong == false) {
            stackSize = emitContextGuard(visitor, stackSize, RuntimeField.ContextHash, end);
            if (debug) {
                stackSize = InsnHelper.emitPrintln(visitor, stackSize,
                    "In CTX (weak) Instrumentation for: " + fullName);
            }
            stackSize = emitTransactionStart(visitor, stackSize);
            stackSize = emitStoreIndex(visitor, stackSize);
            stackSize = emitSlotAccess(visitor, stackSize, true);
            stackSize = emitHashSave(visitor, stackSize, config.contextHash, true);
            stackSize = emitStoreTemp(visitor, stackSize);
            if (debug) {
                stackSize = emitThreadDebug(visitor, stackSize,
                    "Thread fields at the start of weak context method " + fullName);
            }
            visitor.visitLabel(end);
            return stackSize;
        }

        // Strong path: if ctx$ differs from wctx$, another strong context is active, and IFNE
        // jumps to startTask, skipping everything and leaving the owner flag 0.
        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitGetField(visitor, RuntimeField.ContextHash);

        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitGetField(visitor, RuntimeField.WeakContextHash);

        // LCMP
        stackSize++; visitor.visitInsn(Opcodes.LCMP);

        // IFNE
        stackSize++; visitor.visitJumpInsn(Opcodes.IFNE, startTask);

        // Equal values mean either no context (both 0) or a weak one (both hold its hash). The
        // guard skips only the transaction start in the weak case, since the weak owner already
        // started one. Example: weak sets both to W; strong sees W == W, skips csh and sets ctx$
        // to S; a nested strong then sees S != W and skips.
        stackSize = emitContextGuard(visitor, stackSize, RuntimeField.ContextHash, end);
        if (debug) {
            stackSize = InsnHelper.emitPrintln(visitor, stackSize,
                "In CTX (strong) Instrumentation for: " + fullName);
        }
        stackSize = emitTransactionStart(visitor, stackSize);
        visitor.visitLabel(end);

        // Reached in both equal cases: the context is claimed by writing only ctx$, leaving wctx$
        // intact so emitForFlag can restore it.
        stackSize = emitStoreIndex(visitor, stackSize);
        stackSize = emitSlotAccess(visitor, stackSize, false);
        stackSize = emitHashSave(visitor, stackSize, config.contextHash, false);
        stackSize = emitStoreTemp(visitor, stackSize);

        if (debug) {
            stackSize = emitThreadDebug(visitor, stackSize,
                "Thread fields at the start of strong context method " + fullName);
        }

        visitor.visitLabel(startTask);
        return stackSize;
    }

    @Override
    public final int emitForFlag(int stackSize, MethodVisitor visitor, boolean throwable)
    {
        // Both paths begin with emitContextCheck, which jumps to end when the owner flag is 0, so
        // non-owners emit no closing work.
        Label end = new Label();
        if (config.strong == false) {
            stackSize = emitContextCheck(visitor, stackSize, end);
            stackSize = emitContextFinish(visitor, stackSize, throwable);
            stackSize = ParallaxBytecodeEmitter.emitCheck(visitor, stackSize, true);
            stackSize = emitTransactionEnd(visitor, stackSize, throwable);
            // Hash 0 clears both ctx$ and wctx$, returning the thread to no context.
            stackSize = emitHashSave(visitor, stackSize, 0L, true);
            if (debug) {
                stackSize = emitThreadDebug(visitor, stackSize,
                    "Thread fields at the end of weak context method " + fullName);
            }
            visitor.visitLabel(end);
            return stackSize;
        }

        Label strongEnd = new Label();
        stackSize = emitContextCheck(visitor, stackSize, end);
        stackSize = emitContextFinish(visitor, stackSize, throwable);
        stackSize = ParallaxBytecodeEmitter.emitCheck(visitor, stackSize, false);

        // Java evaluates the argument first, so the guard is emitted before the te call. The guard
        // skips te when wctx$ is non-zero, because the enclosing weak method started the
        // transaction and ends it itself.
        stackSize = emitTransactionEnd(
            visitor,
            emitContextGuard(visitor, stackSize, RuntimeField.WeakContextHash,
                strongEnd),
            throwable
        );

        visitor.visitLabel(strongEnd);

        // This restores ctx$ from wctx$: the weak hash when nested in a weak context, otherwise 0.
        // DUP supplies the thread reference twice, once for the field read and once for the store.
        stackSize += InsnHelper.emitCurrentThread(visitor);

        // DUP
        stackSize++; visitor.visitInsn(Opcodes.DUP);

        stackSize += InsnHelper.emitGetField(visitor, RuntimeField.WeakContextHash);
        stackSize += InsnHelper.emitPutField(visitor, RuntimeField.ContextHash);

        if (debug) {
            stackSize = emitThreadDebug(visitor, stackSize,
                "Thread fields at the end of strong context method " + fullName);
        }

        visitor.visitLabel(end);
        return stackSize;
    }

    /**
     * Jumps to endLabel when the owner flag is 0; relies on tempSlot having been set by emitForSignature.
     */
    private int emitContextCheck(MethodVisitor visitor, int stackSize, Label endLabel)
    {
        // ILOAD temp
        stackSize++; visitor.visitVarInsn(Opcodes.ILOAD, tempSlot);

        // IFEQ -> endLabel
        stackSize++; visitor.visitJumpInsn(Opcodes.IFEQ, endLabel);

        return stackSize;
    }

    /**
     * Jumps to endLabel when the given long field on the current thread is non-zero and falls
     * through when it is 0; LCMP against 0 yields 0 only on equality.
     */
    private static int emitContextGuard(
        MethodVisitor visitor,
        int stackSize,
        RuntimeField constant,
        Label endLabel)
    {
        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitGetField(visitor, constant);

        // LCONST_0
        stackSize++; visitor.visitInsn(Opcodes.LCONST_0);

        // LCMP
        stackSize++; visitor.visitInsn(Opcodes.LCMP);

        // IFNE
        stackSize++; visitor.visitJumpInsn(Opcodes.IFNE, endLabel);

        return stackSize;
    }

    /**
     * Writes hash to ctx$, and also to wctx$ when weak is set.
     */
    private static int emitHashSave(MethodVisitor visitor, int stackSize, long hash, boolean weak)
    {
        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitLong(visitor, hash);
        stackSize += InsnHelper.emitPutField(visitor, RuntimeField.ContextHash);

        if (weak) {
            stackSize += InsnHelper.emitCurrentThread(visitor);
            stackSize += InsnHelper.emitLong(visitor, hash);
            stackSize += InsnHelper.emitPutField(visitor, RuntimeField.WeakContextHash);
        }

        return stackSize;
    }

    /**
     * Sets the owner flag to 1 once the context is claimed; emitContextCheck tests it on the way
     * out.
     */
    private int emitStoreTemp(MethodVisitor visitor, int stackSize)
    {
        // ICONST_1
        stackSize++; visitor.visitInsn(Opcodes.ICONST_1);

        // ISTORE tempSlot
        stackSize++; visitor.visitVarInsn(Opcodes.ISTORE, tempSlot);

        return stackSize;
    }

    /**
     * Prints the label and then both hash fields, for the debug output only.
     */
    private static int emitThreadDebug(MethodVisitor visitor, int stackSize, String label)
    {
        stackSize = InsnHelper.emitPrintln(visitor, stackSize, label);

        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitGetField(visitor, RuntimeField.ContextHash);
        stackSize = InsnHelper.appendLongToPrint(visitor, stackSize, "thread.ctx$: ");

        // POP2
        stackSize++; visitor.visitInsn(Opcodes.POP2);

        // The POP2 above drops the two-slot long hash, so the next print starts from the same
        // depth.
        stackSize += InsnHelper.emitCurrentThread(visitor);
        stackSize += InsnHelper.emitGetField(visitor, RuntimeField.WeakContextHash);
        stackSize = InsnHelper.appendLongToPrint(visitor, stackSize, "thread.wctx$: ");

        // POP2
        stackSize++; visitor.visitInsn(Opcodes.POP2);

        return stackSize;
    }

    /**
     * Stores the current time as a long into slotIndex; emitContextFinish reloads it for DH.cfh.
     */
    private int emitStoreIndex(MethodVisitor visitor, int stackSize)
    {
        stackSize += InsnHelper.emitNanoTime(visitor);
        stackSize++; visitor.visitVarInsn(Opcodes.LSTORE, slotIndex);
        return stackSize;
    }

    /**
     * fwdOnce is true on the weak path and false on the strong one; the check itself comes from
     * ParallaxBytecodeEmitter.
     */
    private int emitSlotAccess(MethodVisitor visitor, int stackSize, boolean fwdOnce)
    {
        stackSize = ParallaxBytecodeEmitter.emitThresholdCheck(visitor, stackSize, fwdOnce,
            methodId, className, methodName, descriptor);

        return stackSize;
    }

    /**
     * Emits a call to the static no-argument DH.csh, preceded by a debug print when debug is set.
     */
    private int emitTransactionStart(MethodVisitor visitor, int stackSize)
    {
        if (debug) {
            stackSize = InsnHelper.emitPrintln(visitor, stackSize,
                    "Cerebro transaction start for method " + fullName);
        }
        // csh
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME,
            "csh", "()V", false);

        return stackSize;
    }

    /**
     * Skipped when methodId is -1. Otherwise it pushes methodId and calls CCU.gC, then passes that
     * result, the start time from slotIndex and the throwable flag to DH.cfh.
     */
    private int emitContextFinish(MethodVisitor visitor, int stackSize, boolean throwable)
    {
        if (methodId == -1) {
            return stackSize;
        }

        // LDC methodId
        stackSize++; visitor.visitLdcInsn(methodId);

        // INVOKESTATIC CCU.gC(...)
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKESTATIC, CCU.INTERNAL_NAME,
            "gC", CCU.GC_METHOD_DESC, false);

        // LLOAD slotIndex
        stackSize++; visitor.visitVarInsn(Opcodes.LLOAD, slotIndex);

        // ICONST_0 / ICONST_1
        stackSize++; ASMUtil.visitBoolConst(visitor, throwable);

        // INVOKESTATIC DH.cfh(...)
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME,
            "cfh",
            DH.CTX_FINISHED_METHOD_DESC, false);

        return stackSize;
    }

    /**
     * Emits a call to CH.te; isTragicCall only changes the debug text.
     */
    private int emitTransactionEnd(MethodVisitor visitor, int stackSize, boolean isTragicCall)
    {
        if (debug) {
            stackSize = InsnHelper.emitPrintln(visitor, stackSize,
                    "Cerebro transaction end for method " + fullName + " isTragic: " + isTragicCall);
        }
        //te
        stackSize++; visitor.visitMethodInsn(Opcodes.INVOKESTATIC, CH.INTERNAL_NAME,
            "te", "()V", false);

        return stackSize;
    }
}
