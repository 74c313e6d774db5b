/*
 * Records throwables at the current thread's throw sites. h serves ordinary code and cH serves
 * constructors; ieNCC and deNCC keep a nesting count that silences cH while positive. Both feed
 * recordException. It flushes any exception still marked in flight, drops a rethrow of the object
 * last passed to a finally handler, and filters flow-control throwables and non-assertion Errors.
 * It then asks HS.aH for a hit, seeded by exh$. On a hit it stores the throwable in tobj$, calls
 * native t and sets hPE$, which CH.hC and CH.rP later consume.
 */
package com.welbezo.bugtale.agent.exceptiontrack.tvm;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.ThrowableHandler;
import com.welbezo.bugtale.agent.config.TinyKeyManager;
import com.welbezo.bugtale.agent.config.tvm.HS;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class EH {
    public static final String TYPE_NAME = Type.getInternalName(EH.class);
    public static final String EX_HANDLER_NAME = "h";
    public static final String EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";
    public static final String CTOR_EX_HANDLER_NAME = "cH";
    public static final String CTOR_EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";
    public static final String INCREMENT_EX_CTOR_COUNT_NAME = "ieNCC";
    public static final String INCREMENT_EX_CTOR_COUNT_DESC = "()V";
    public static final String DECREMENT_EX_CTOR_COUNT_NAME = "deNCC";
    public static final String DECREMENT_EX_CTOR_COUNT_DESC = "()V";

    public static void h(Throwable t) {
        if (TT.c.dCB) {
            return;
        }
        Thread thread = Thread.currentThread();
        // Nothing is recorded while pRET$ is set or iFC$ is positive.
        if (thread.pRET$ || thread.iFC$ > 0) {
            return;
        }
        recordException(thread, t, false);
    }

    public static void cH(Throwable t) {
        if (TT.c.dCB) {
            return;
        }
        Thread thread = Thread.currentThread();
        // Also skipped while eNCC$ is positive, so calls nested between ieNCC and deNCC are not
        // recorded as constructor throws.
        if (thread.pRET$ || thread.eNCC$ > 0 || thread.iFC$ > 0) {
            return;
        }

        recordException(thread, t, true);
    }

    private static void recordException(Thread thread, Throwable t, boolean ctor) {
        // A previous exception still marked in flight is flushed first; clearing pTF$ stops the
        // check below from matching a stale finally throwable.
        if (thread.iEU$) {
            ThrowableHandler.flushPendingThrow(thread);
            // Trigger frame flush
            thread.hCS$ = true;
            thread.pTF$ = null;
        }

        thread.iEU$ = true;

        boolean hit = false;

        // pTF$ is set by CH.runHandler for finally handlers, so rethrowing that same object after
        // the finally block is not recorded twice; it is cleared whether or not it matches.
        if (thread.pTF$ != null) {
            if (thread.pTF$ == t) {
                // Same throwable as the one handed to the finally handler
                thread.pTF$ = null;
                return;
            }

            // Mismatch
            thread.pTF$ = null;
        }

        if (t != null) {
            String shortName = t.getClass().getName();

            // Exact name comparison, so subclasses of these classes are not treated as flow
            // control.
            boolean isFlowControl =
                    shortName.equals("play.mvc.results.Result") || // Play!
                            shortName.equals("org.jruby.exceptions.JumpException$FlowControlException") || // JRuby
                            shortName.equals("scala.runtime.NonLocalReturnControl"); // Scala

            // Errors only count when they are assertion errors
            hit = !isFlowControl && (!(t instanceof Error) || t instanceof AssertionError);
        }

        // A non-hit clears key and index on the thread and the throwable, so later matching
        // against hk$ fails.
        if (!hit) {
            thread.hk$ = 0;
            thread.hi$ = -1;
            if (t != null) {
                t.hk$ = 0;
                t.hi$ = -1;
            }

            return;
        }

        // t is non-null from here on, because hit could only be true above when t was non-null.
        hit = HS.aH(thread, HS.EXCEPTION_HIT_TYPE, thread.exh$, t);

        // Only a throwable without a key takes the thread's key and index, so a rethrow keeps the
        // key from its first record.
        if (t != null && (t.hk$ == 0)) {
            t.hi$ = thread.hi$;
            t.hk$ = thread.hk$;
        }

        if (hit) {
            thread.tobj$ = t;
            t(t, ctor);
            thread.hPE$ = true;
        } else {
            TinyKeyManager.annotateThrowable(t);
        }
    }

    // Implemented in native agent code
    public static native void t(Throwable t, boolean ctor);

    /**
     * Must be paired with deNCC; neither method checks bounds, so an unpaired call leaves eNCC$
     * off for the rest of the thread.
     */
    public static void ieNCC() {
        Thread thread = Thread.currentThread();
        thread.eNCC$++;
    }

    public static void deNCC() {
        Thread thread = Thread.currentThread();
        thread.eNCC$--;
    }
}
