/*
 * Pops frame state for a Throwable and hands the Throwable to the native c call. The handle
 * variants skip threads with pRET$ set and pop frames to the given target. When hPE$ is set, they
 * also call c and clear hPE$ and tobj$. The finish variants only record, and they keep the
 * Throwable in pTF$. The two record helpers share the same flag handling and differ only in how
 * frames are popped.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.frames.v2.LTF;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;

public class ThrowableHandler {

    public static void handleThrowable(Throwable t, Object instanceFrame) {
        Thread thread = Thread.currentThread();
        if (thread.pRET$) {
            return;
        }

        recordThrowableWithTarget(thread, instanceFrame, false, t);

        if (thread.hPE$) {
            c(t, false);
            thread.hPE$ = false;
            thread.tobj$ = null;
        }
    }

    public static void handleThrowableAtLevel(Throwable t, int level) {
        Thread thread = Thread.currentThread();
        if (thread.pRET$) {
            return;
        }

        recordThrowable(thread, level, false, t);

        if (thread.hPE$) {
            c(t, false);
            thread.hPE$ = false;
            thread.tobj$ = null;
        }
    }

    public static void finishThrowableAtLevel(Throwable t, int level) {
        Thread thread = Thread.currentThread();
        recordThrowable(thread, level, true, t);
    }

    public static void finishThrowable(Throwable t, Object instanceFrame) {
        Thread thread = Thread.currentThread();
        recordThrowableWithTarget(thread, instanceFrame, true, t);
    }

    public static void handleTopLevelThrowable(Throwable t) {
        Thread thread = Thread.currentThread();
        if (thread.pRET$) {
            return;
        }

        // All frames are popped before c is called, and hPE$ is left as it is.
        TT.tvmOperations.popAll();
        c(t, false);
    }

    public static void flushPendingThrow(Thread thread) {
        if (!thread.hPE$ || thread.pRET$) {
            return;
        }

        // No Throwable is passed here, only the flag to include custom events, and tobj$ is not
        // cleared, unlike in the handle variants.
        c(null, true);
        thread.hPE$ = false;
    }


    public static native void c(Throwable t, boolean includeCustomEvents);

    private static void recordThrowable(Thread thread, int d, boolean target, Throwable t) {
        // When iEU$ was already set on entry, hCS$ and cSR$ are reset below, and iEU$ is cleared
        // in both cases.
        boolean newUnwind = !thread.iEU$;
        thread.iEU$ = false;
        thread.pTF$ = target ? t : null;
        LTF.popTo(d);
        if (!newUnwind) {
            thread.hCS$ = false;
            thread.cSR$ = 0;
        }
    }

    private static void recordThrowableWithTarget(Thread thread, Object d, boolean target, Throwable t) {
        boolean newUnwind = !thread.iEU$;
        thread.iEU$ = false;
        thread.pTF$ = target ? t : null;
        // The target may be a Long or a FON; any other non-null type fails the cast, and null pops
        // all frames.
        if (d != null) {
            if (d instanceof Long) {
                TT.tvmOperations.popToMe((Long) d);
            } else {
                TT.tvmOperations.popToMe((FON) d);
            }
        } else {
            TT.tvmOperations.popAll();
        }
        if (!newUnwind) {
            thread.hCS$ = false;
            thread.cSR$ = 0;
        }
    }

}
