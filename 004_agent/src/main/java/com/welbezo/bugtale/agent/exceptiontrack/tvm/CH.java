/*
 * Static hooks named by the constants below, for emitted calls. hC and hF first restore frame
 * state through runHandler. hC then hands an event marked by hPE$ to native c. hTU resets with
 * AF.pA and reports at once. rP sends a partial report.
 */
package com.welbezo.bugtale.agent.exceptiontrack.tvm;

import com.welbezo.bugtale.agent.a.tvm.f.v2.AF;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class CH {
    /**
     * Slash-separated internal name, the form bytecode call instructions use as method owner.
     */
    public static final String TYPE_NAME = Type.getInternalName(CH.class);
    public static final String CATCH_HANDLER_NAME = "hC";
    public static final String CATCH_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
    public static final String FINALLY_HANDLER_NAME = "hF";
    public static final String FINALLY_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
    public static final String THREAD_UNCAUGHT_HANDLER_NAME = "hTU";
    public static final String THREAD_UNCAUGHT_HANDLER_DESC = "(Ljava/lang/Throwable;)V";

    /**
     * Reports only when hPE$ is set, then clears it and tobj$ so the same event is not reported
     * twice.
     */
    public static void hC(Throwable t, Object c) {
        Thread thread = Thread.currentThread();
        runHandler(thread, c, false, t);

        if (!thread.hPE$) {
            return;
        }
        c(t, false);

        thread.hPE$ = false;
        thread.tobj$ = null;
    }

    public static void hF(Throwable t, Object c) {
        runHandler(Thread.currentThread(), c, true, t);
    }

    public static void hTU(Throwable t) {
        AF.pA();
        c(t, false);
    }

    /**
     * Partial report with no throwable; tobj$ is left as is.
     */
    public static void rP(Thread thread) {
        if (!thread.hPE$) {
            return;
        }

        c(null, true);
        thread.hPE$ = false;
    }

    private static void runHandler(Thread thread, Object c, boolean finallyType, Throwable throwable) {
        // Matches when nothing was marked in flight or the throwable carries the thread's key; a
        // mismatch clears hCS$ at the end.
        boolean isMatch = !thread.iEU$ || (throwable != null && throwable.hk$ == thread.hk$);

        thread.iEU$ = false;
        thread.pTF$ = finallyType ? throwable : null;

        // c is a boxed long or an AF; null falls back to AF.pA.
        if (c != null) {
            if (c instanceof Long) {
                AF.pTM((long) c);
            } else {
                ((AF) c).pTM();
            }
        } else {
            AF.pA();
        }

        if (!isMatch) {
            thread.hCS$ = false;
        }
    }

    // Implemented in native agent code
    public static native void c(Throwable t, boolean partial);
}
