package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.telemetry.keys.PathToken;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.exceptiontrack.tvm.HS;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable that exercises the HitTable for count / 100 rounds, each
 * recording hits for the current thread, a throwable and its cause.
 */
public final class ScorchRunnable implements Runnable {
    private static Thread activeThread = null;

    private final long count;

    public ScorchRunnable(long count) {
        this.count = count;
    }

    public static Thread getActiveThread() {
        return activeThread;
    }

    public static void setActiveThread(Thread t) {
        activeThread = t;
    }

    @Override
    public final void run() {
        LoggerUtil.info(new StringBuilder().append("Scorch started, count = ").append(count).toString());

        Thread ct = Thread.currentThread();
        F rt = F.nFF(-1, 0L, false);

        PathToken[] minAges = new PathToken[HS.gTS() / 2];
        ConcurrentHashMap minAgesLong = new ConcurrentHashMap();

        long iterations = this.count / 100L;

        for (long i = 0L; i < iterations; ++i) {
            String msg = Long.toString(i);
            Throwable e = new Throwable(msg);

            for (int j = 0; j < 50; ++j) {
                boolean recorded = HS.aHS(ct, 0, 0L, e, minAges, minAgesLong);

                if (recorded) {
                    PathToken rec = new PathToken(null);
                    minAgesLong.put(ct.hk$, rec);
                }

                int nst = j;
                boolean recorded2 = HS.aHS(ct, 1, nst, null, minAges, minAgesLong);

                if (recorded2) {
                    minAges[ct.hi$] = new PathToken(null);
                }
            }

            String msgBuilder = new StringBuilder().append("Cause ").append(Long.toString(i)).toString();
            Throwable cause = new Throwable(msgBuilder);
            e.initCause(cause);

            for (int j = 0; j < 50; ++j) {
                if (j < 15) {
                    F.nFF(-j, (long) j, (j % 2) == 0);
                    ((F) ct.f$).iI = j;
                }

                HS.aHS(ct, 0, (long) j, e, minAges, minAgesLong);
                cause.hn$ = !cause.hn$;

                ++((F) ct.f$).iI;
                boolean recorded = HS.aHS(ct, 1, 0L, e, minAges, minAgesLong);

                if (recorded) {
                    e.hk$ = -j;
                    e.hi$ = ct.hi$ / 2;

                    PathToken rec = new PathToken(null);
                    minAges[e.hi$] = rec;
                }
            }

            rt.pTM();
        }

        activeThread = null;
        LoggerUtil.info("Scorch ended successfully");
    }
}
