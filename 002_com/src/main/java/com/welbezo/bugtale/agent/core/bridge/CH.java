/*
 * Static hooks for generated code that keep their state in fields of the current Thread. l stores
 * one log call's site id, level and up to twelve argument objects in the thread's next slot. ts
 * and te mark the start and end of a timed section. evaluate passes each filled slot through a
 * CallRecorderRouter, clears the call-site entries that do not commit and returns a status code.
 * clr wipes the per-thread state that l and evaluate use.
 */
package com.welbezo.bugtale.agent.core.bridge;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.CallRecorderRouter;
import com.welbezo.bugtale.agent.instrument.CallSiteTable;
import com.welbezo.bugtale.agent.instrument.LocalSlots;
import com.welbezo.bugtale.agent.instrument.ProbeCodegen;
import com.welbezo.bugtale.agent.instrument.ResultCodes;
import com.welbezo.bugtale.agent.instrument.EmitState;
import com.welbezo.bugtale.agent.instrument.ThreadCallTracker;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Hooks called from instrumented code to record log calls per thread and to
 * evaluate the recorded calls.
 *
 */
public class CH {

    public static final String INTERNAL_NAME =
            Type.getInternalName(CH.class);

    public static final String TRANS_END_METHOD_NAME = "te";
    public static final String TRANS_END_METHOD_DESC = "()V";

    public static final String L_METHOD_NAME = "l";
    /**
     * Built from twelve Object descriptors, so it matches l's int, byte and twelve Object
     * parameters.
     */
    public static final String L_METHOD_DESC = "(IB" + objectDescriptors() + ")V";

    /**
     * A site id of -1 tells l to record nothing.
     */
    public static final int INVALID_MESSAGE_COUNT = -1;

    public static native byte[] i(byte[] bytes, int lineNumber, String fileName,
                                  int actionId);

    public static void l(int logCallSiteId, byte logLevel,
                          Object port1, Object port2, Object port3, Object port4,
                          Object port5, Object port6, Object port7, Object port8,
                          Object port9, Object port10, Object port11,
                          Object port12) {

        if (logCallSiteId == INVALID_MESSAGE_COUNT) {
            return;
        }

        Thread thread = Thread.currentThread();

        // Tracking and slots are set up lazily on the thread's first call, before the activity
        // check, so even a skipped call leaves them in place.
        if (!ThreadCallTracker.isTracked(thread)) {
            ThreadCallTracker.startTracking(thread);
        }

        if (!ProbeCodegen.hasSlots(thread)) {
            ProbeCodegen.initSlots(thread, logCallSiteId);
        }

        if (!isActive(thread)) {
            return;
        }

        // The call is written at the current slot before the count and the slot position advance,
        // so each call occupies its own slot.
        int start = ProbeCodegen.currentSlot(thread);

        ProbeCodegen.storeLocals(thread, start, logCallSiteId, logLevel, port1,
                port2, port3, port4, port5, port6, port7, port8, port9,
                port10, port11, port12);

        ThreadCallTracker.incrementCallCount(thread);

        ProbeCodegen.advanceSlot(thread);
    }

    public static void ts() {
        Thread thread = Thread.currentThread();

        if (!ThreadCallTracker.isTracked(thread)) {
            ThreadCallTracker.startTracking(thread);
        }
        ThreadCallTracker.markTimeStart(thread);
    }

    public static void te() {
        if (DH.ePTL) {
            clr();
        }

        ThreadCallTracker.clearTimeStart(Thread.currentThread());
    }

    public static int evaluate(byte[] bytes, long[] counters, int[] lineNumbers,
                                String[] conditions, String[] logPoints) {
        Thread thread = Thread.currentThread();

        // A thread with no slots returns 1 at once, and no call-site table is built.
        if (!ProbeCodegen.hasSlots(thread)) {
            int notTracked = ResultCodes.NOT_TRACKED;
            return 1;
        }

        CallSiteTable callSites = CallSiteTable.create(bytes, counters, lineNumbers,
                conditions, logPoints);

        int availableSlots = ProbeCodegen.slotCount(thread);

        try {
            CallRecorderRouter router = CallRecorderRouter.create();
            LocalSlots scratch = new LocalSlots();
            EmitState emitState = new EmitState();

            boolean hasExpiredFrame = false;
            boolean hasEnabledCommit = false;

            for (int i = 0; i < availableSlots; i++) {
                int outcome;
                try {
                    outcome = router.recordCall(thread, i, scratch, callSites,
                            emitState);
                } finally {
                    // scratch is reset after every slot, even when recordCall throws.
                    scratch.reset();
                }

                // Only a committed slot keeps its call-site entry; every other outcome clears it.
                if (outcome == ResultCodes.COMMITTED) {
                    hasEnabledCommit = true;
                } else {
                    if (outcome == ResultCodes.EXPIRED) {
                        hasExpiredFrame = true;
                    }
                    callSites.clear(i);
                }
            }

            // If no slot committed, an expired slot gives 2, and otherwise a thread flagged by
            // ctl$ gives 5. Everything else gives 0, so outcomes EXPIRED plus COMMITTED return 0,
            // while EXPIRED alone returns 2.
            if (!hasEnabledCommit) {
                if (hasExpiredFrame) {
                    int expired = ResultCodes.EXPIRED;
                    return 2;
                }

                if (thread.ctl$) {
                    int threadLimited = ResultCodes.THREAD_LIMITED;
                    return 5;
                }
            }

            int committed = ResultCodes.COMMITTED;
            return 0;

        } catch (Throwable t) {
            // Any failure is reported as a log line built from the exception's class name and
            // message, with logging errors swallowed, and the method returns 4.
            try {
                LoggerUtil.logToService("Cerebro-R: " + t.getClass().getSimpleName() +
                        ": " + t.getMessage());
            } catch (Throwable ignored) {
                // ignored
            }

            int failed = ResultCodes.FAILED;
            return 4;
        }
    }

    public static void clr() {
        Thread thread = Thread.currentThread();

        // Clears the pending bytes, the buffer index, the buffers and the control flag, in that
        // order, only for a thread that has slots.
        if (!ProbeCodegen.hasSlots(thread)) {
            return;
        }

        clearPending(thread);
        resetIndex(thread);
        clearBuffers(thread);
        clearControl(thread);
    }

    private static void clearControl(Thread thread) {
        thread.ctl$ = false;
    }

    private static boolean isActive(Thread thread) {
        // With ePTL off, every call is active. With it on, ctl$ is recomputed from crti$ on each
        // call.
        if (!DH.ePTL) {
            return true;
        }
        // ctl$ is set when crti$ holds -1
        thread.ctl$ = thread.crti$ == -1;
        if (!thread.ctl$) {
            return true;
        }
        return false;
    }

    private static void clearPending(Thread thread) {
        byte[] data = thread.crpi$;
        // Zeroes bytes from the start up to the first zero byte and stops there, so non-zero bytes
        // after that zero stay as they are.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                data[i] = 0;
            } else {
                break;
            }
        }
    }

    private static void resetIndex(Thread thread) {
        thread.crbi$ = 0;
    }

    private static void clearBuffers(Thread thread) {
        // Without buffers there is nothing to clear. Otherwise each index of crb$ is cleared
        // through ProbeCodegen.
        if (thread.crb$ == null) {
            return;
        }
        for (int i = 0; i < thread.crb$.length; i++) {
            ProbeCodegen.clearSlot(thread, i);
        }
    }

    private static String objectDescriptors() {
        StringBuilder desc = new StringBuilder();

        for (int i = 0; i < 12; i++) {
            desc.append("Ljava/lang/Object;");
        }
        return desc.toString();
    }
}
