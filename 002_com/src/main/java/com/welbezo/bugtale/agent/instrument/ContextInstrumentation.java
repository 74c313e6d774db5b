/*
 * Generates bytecode that opens a context when an instrumented method is entered and closes it on
 * exit, using two long hash fields on the current thread and two locals in the method. A weak
 * context starts a transaction only when no context is open. A strong context starts one only when
 * no weak context already holds it, and in either case it takes over ContextHash. On exit, a local
 * flag shows whether this call opened the context; if so, the finish handler runs and the
 * transaction is ended or handed back to the outer weak context. emitForSignature must run before
 * emitForFlag because it sets the local slots, and each helper returns the count n advanced by
 * what it emitted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.core.CCU;
import com.welbezo.bugtale.agent.core.bridge.CH;
import com.welbezo.bugtale.agent.core.bridge.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Implementation of LogCallEmitter that emits Cerebro context entry and exit
 * instrumentation for weak and strong context methods.
 */
public final class ContextInstrumentation implements LogCallEmitter {
    /**
     * Maps a method name plus descriptor to a base local slot; a value of -1 is treated like a
     * missing entry.
     */
    private final Map indexMap;
    /**
     * Chooses strong or weak handling and supplies the timeout that is stored as the context hash
     * on entry.
     */
    private final CacheEntry mode;
    private final boolean verbose;
    private final String methodKey;

    /**
     * Passed to the finish handler on exit; -1 means that call is not emitted.
     */
    private int contextId;
    /**
     * Local slot of the long start time, which occupies two slots; it stays -1 until
     * emitForSignature resolves it.
     */
    private int startSlot;
    /**
     * Local int slot that is set to 1 only when this invocation opened a context, so the exit code
     * runs only in that case.
     */
    private int flagSlot;

    public ContextInstrumentation(Map indexMap, int contextId,
                                   CacheEntry mode, String className, String methodName, String methodDesc,
                                   boolean verbose) {
        this.indexMap = indexMap;
        this.mode = mode;
        this.verbose = verbose;
        this.methodKey = methodName + methodDesc;

        this.contextId = contextId;
        this.flagSlot = -1;
        this.startSlot = -1;
    }

    @Override
    public int emitForSignature(int idx, MethodVisitor mv, String name, String desc) {
        // With no index entry the method gets no context code, and idx comes back unchanged.
        Integer baseSlot = (Integer) indexMap.get(methodKey);
        if (baseSlot == null || baseSlot.equals(-1)) {
            return idx;
        }

        // Example: base slot 5 gives startSlot 6, whose long fills slots 6 and 7, and flagSlot 8.
        this.startSlot = baseSlot + 1;
        this.flagSlot = startSlot + 2;

        // Both locals are zeroed before any branch, so the exit check reads 0 when entry did not
        // open a context, and the verifier sees both locals assigned on every path.
        int n = initStartSlot(mv, idx);

        if (!mode.isStrong()) {
            return weakContextEntry(mv, n);
        }
        return strongContextEntry(mv, n);
    }

    @Override
    public int emitForFlag(int idx, MethodVisitor mv, boolean isTragic) {
        if (!mode.isStrong()) {
            return weakContextExit(mv, idx, isTragic);
        }
        return strongContextExit(mv, idx, isTragic);
    }

    private int weakContextEntry(MethodVisitor m, int n) {
        Label end = new Label();

        // A nonzero ContextHash means a context is already open, so the whole entry is skipped and
        // the flag stays 0.
        n = emitHashBranch(m, n, ContextField.ContextHash, end);

        if (verbose) {
            n = ProbeCodegen.emitPrintln(m, n, "In CTX (weak) Instrumentation for: " + methodKey);
        }

        n = emitTransactionStart(m, n);
        n = storeStartTime(m, n);
        // Weak entry writes the timeout into both ContextHash and WeakContextHash, which marks the
        // context as held by a weak method.
        n = emitHashStore(m, n, mode.getTimeout(), true);
        n = storeFlagTrue(m, n);

        if (verbose) {
            n = emitThreadFieldsDebug(m, n, "Thread fields at the start of weak context method " + methodKey);
        }

        m.visitLabel(end);
        return n;
    }

    private int strongContextEntry(MethodVisitor m, int n) {
        Label end = new Label();
        Label end2 = new Label();

        // Skips everything when ContextHash differs from WeakContextHash, which is the state once
        // a strong context has taken over. Equal values, including both zero, let entry continue.
        n = emitWeakCheck(m, n, end);
        // If a weak context is open (nonzero hash), its transaction is reused and only the
        // transaction start is skipped.
        n = emitHashBranch(m, n, ContextField.ContextHash, end2);

        if (verbose) {
            n = ProbeCodegen.emitPrintln(m, n, "In CTX (strong) Instrumentation for: " + methodKey);
        }

        n = emitTransactionStart(m, n);

        // Both paths record the start from here on, so a strong method inside a weak one still
        // times itself and sets its flag.
        m.visitLabel(end2);

        n = storeStartTime(m, n);
        // Only ContextHash changes, so WeakContextHash keeps the outer weak value, and any later
        // strong entry fails the equality check above.
        n = emitHashStore(m, n, mode.getTimeout(), false);
        n = storeFlagTrue(m, n);

        if (verbose) {
            n = emitThreadFieldsDebug(m, n, "Thread fields at the start of strong context method " + methodKey);
        }

        m.visitLabel(end);
        return n;
    }

    private int weakContextExit(MethodVisitor m, int n, boolean isTragic) {
        Label end = new Label();

        // The exit code runs only when this invocation set the flag on entry.
        n = emitContextCheck(m, n, end);
        n = emitContextFinish(m, n, isTragic);
        n = emitTransactionEnd(m, n, isTragic);
        // Zeroing both hashes closes the context, so the next weak entry can open a new one.
        n = emitHashStore(m, n, 0L, true);

        if (verbose) {
            n = emitThreadFieldsDebug(m, n, "Thread fields at the end of weak context method " + methodKey);
        }

        m.visitLabel(end);
        return n;
    }

    private int strongContextExit(MethodVisitor m, int n, boolean isTragic) {
        Label end = new Label();
        Label end2 = new Label();

        n = emitContextCheck(m, n, end);
        n = emitContextFinish(m, n, isTragic);
        // A nonzero WeakContextHash means an outer weak context owns the transaction, so it is not
        // ended here.
        n = emitHashBranch(m, n, ContextField.WeakContextHash, end2);
        n = emitTransactionEnd(m, n, isTragic);

        m.visitLabel(end2);

        // Copies WeakContextHash back into ContextHash. That is zero when there was no weak
        // context and otherwise the outer weak value, and in both cases the two fields become
        // equal again.
        n = dupStoreWeakHash(m, n);

        if (verbose) {
            n = emitThreadFieldsDebug(m, n, "Thread fields at the end of strong context method " + methodKey);
        }

        m.visitLabel(end);
        return n;
    }

    private int emitContextCheck(MethodVisitor m, int n, Label end) {
        n++;
        m.visitVarInsn(Opcodes.ILOAD, flagSlot);
        n++;
        m.visitJumpInsn(Opcodes.IFEQ, end);
        return n;
    }

    /**
     * Leaves the stack balanced: LCMP consumes the long, IFNE consumes the int result, and the
     * jump to end is taken when the field is nonzero.
     */
    private static int emitHashBranch(MethodVisitor m, int n, ContextField field, Label end) {
        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitGetThreadField(m, field);
        n++;
        m.visitInsn(Opcodes.LCONST_0);
        n++;
        m.visitInsn(Opcodes.LCMP);
        n++;
        m.visitJumpInsn(Opcodes.IFNE, end);
        return n;
    }

    private static int emitHashStore(MethodVisitor m, int n, long value, boolean isWeak) {
        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitPushLong(m, value);
        n += ProbeCodegen.emitPutThreadField(m, ContextField.ContextHash);

        if (isWeak) {
            n += ProbeCodegen.emitCurrentThread(m);
            n += ProbeCodegen.emitPushLong(m, value);
            n += ProbeCodegen.emitPutThreadField(m, ContextField.WeakContextHash);
        }
        return n;
    }

    private int storeFlagTrue(MethodVisitor m, int n) {
        n++;
        m.visitInsn(Opcodes.ICONST_1);
        n++;
        m.visitVarInsn(Opcodes.ISTORE, flagSlot);
        return n;
    }

    private static int dupStoreWeakHash(MethodVisitor m, int n) {
        n += ProbeCodegen.emitCurrentThread(m);
        // DUP keeps a second thread reference: the getfield consumes one, and the putfield takes
        // the remaining thread plus the loaded long.
        n++;
        m.visitInsn(Opcodes.DUP);
        n += ProbeCodegen.emitGetThreadField(m, ContextField.WeakContextHash);
        n += ProbeCodegen.emitPutThreadField(m, ContextField.ContextHash);
        return n;
    }

    private static int emitWeakCheck(MethodVisitor m, int n, Label end) {
        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitGetThreadField(m, ContextField.ContextHash);
        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitGetThreadField(m, ContextField.WeakContextHash);
        // LCMP yields 0 only when the two hashes are equal, so IFNE jumps on any difference.
        n++;
        m.visitInsn(Opcodes.LCMP);
        n++;
        m.visitJumpInsn(Opcodes.IFNE, end);
        return n;
    }

    private static int emitThreadFieldsDebug(MethodVisitor m, int n, String desc) {
        n = ProbeCodegen.emitPrintln(m, n, desc);

        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitGetThreadField(m, ContextField.ContextHash);
        n = ProbeCodegen.emitPrintLong(m, n, "thread.ctx$: ");
        // POP2 removes a two-slot long, discarding the value loaded for printing so the stack
        // returns to its earlier depth.
        n++;
        m.visitInsn(Opcodes.POP2);

        n += ProbeCodegen.emitCurrentThread(m);
        n += ProbeCodegen.emitGetThreadField(m, ContextField.WeakContextHash);
        n = ProbeCodegen.emitPrintLong(m, n, "thread.wctx$: ");
        n++;
        m.visitInsn(Opcodes.POP2);

        return n;
    }

    private int initStartSlot(MethodVisitor m, int n) {
        n++;
        m.visitInsn(Opcodes.LCONST_0);
        n++;
        m.visitVarInsn(Opcodes.LSTORE, startSlot);
        n++;
        m.visitInsn(Opcodes.ICONST_0);
        n++;
        m.visitVarInsn(Opcodes.ISTORE, flagSlot);
        return n;
    }

    private int storeStartTime(MethodVisitor m, int n) {
        n += ProbeCodegen.emitNanoTime(m);
        n++;
        m.visitVarInsn(Opcodes.LSTORE, startSlot);
        return n;
    }

    private int emitTransactionStart(MethodVisitor m, int n) {
        if (verbose) {
            n = ProbeCodegen.emitPrintln(m, n, "Cerebro transaction start for method " + methodKey);
        }
        n++;
        m.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME, "csh", "()V",
                false);
        return n;
    }

    private int emitContextFinish(MethodVisitor m, int n, boolean isTragic) {
        // A contextId of -1 means no finish call is emitted, and n is returned unchanged.
        if (contextId == -1) {
            return n;
        }
        n++;
        // The id is pushed for gC; then the start time from startSlot and the isTragic constant
        // are pushed before cfh is called with CTX_FINISHED_METHOD_DESC.
        m.visitLdcInsn(contextId);
        n++;
        m.visitMethodInsn(Opcodes.INVOKESTATIC, CCU.INTERNAL_NAME,
                "gC", CCU.GC_METHOD_DESC, false);
        n++;
        m.visitVarInsn(Opcodes.LLOAD, startSlot);
        n++;
        ASMUtil.visitBoolConst(m, isTragic);
        n++;
        m.visitMethodInsn(Opcodes.INVOKESTATIC, DH.INTERNAL_NAME,
                "cfh", DH.CTX_FINISHED_METHOD_DESC, false);
        return n;
    }

    private int emitTransactionEnd(MethodVisitor m, int n, boolean isTragic) {
        if (verbose) {
            n = ProbeCodegen.emitPrintln(m, n,
                    "Cerebro transaction end for method " + methodKey + " isTragic: " + isTragic);
        }
        n++;
        // The transaction is ended on both normal and tragic exits; here isTragic only changes the
        // verbose message.
        m.visitMethodInsn(Opcodes.INVOKESTATIC, CH.INTERNAL_NAME, "te", "()V",
                false);
        return n;
    }
}
