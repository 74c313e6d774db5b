/*
 * Runs a repeated workload on the calling thread that drives HS.aHS with fresh Throwable objects,
 * a local hit table and a local map, storing TinyKeyData entries wherever aHS returns true. The
 * static runningThread is cleared once run finishes normally.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.tvm.HS;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.tracing.tvm.TKM;

import java.util.concurrent.ConcurrentHashMap;

public final class ScorchRunner implements Runnable {
  private static Thread runningThread = null;

  public static Thread getThread() {
    return runningThread;
  }

  public static void setThread(Thread thread) {
    runningThread = thread;
  }

  private final long count;

  public ScorchRunner(long count) {
    this.count = count;
  }

  @Override
  public final void run() {
    LoggerUtil.info("Scorch started, count = " + count);

    final Thread cThread = Thread.currentThread();
    final F frame = F.nFF(-1, 0L, false);

    // Sized to half of HS.gTS(); slots are picked by the hi$ values on the thread or on the
    // Throwable.
    final TKM.TinyKeyData[] hitTable = new TKM.TinyKeyData[HS.gTS() / 2];
    final ConcurrentHashMap hashMap = new ConcurrentHashMap();

    // The outer loop runs count / 100 times, rounded down; e.g. count 250 gives 2 iterations and
    // any count under 100 gives none.
    final long quarter = count / 100L;
    for (long i = 0L; i < quarter; i++) {
      final String is = Long.toString(i);
      final Throwable exThrowable = new Throwable(is);

      for (int j = 0; j < 50; j++) {
        if (HS.aHS(cThread, 0, 0L, exThrowable, hitTable, hashMap)) {
          hashMap.put(cThread.hk$, new TKM.TinyKeyData(i, 0L));
        }
        if (HS.aHS(cThread, 1, j, null, hitTable, hashMap)) {
          hitTable[cThread.hi$] = new TKM.TinyKeyData(i, 0L);
        }
      }

      // The cause is attached only after the first 50 calls, so those calls see a Throwable
      // without one.
      final String isCause = new StringBuilder().append("Cause ").append(Long.toString(i)).toString();
      final Throwable causeThrowable = new Throwable(isCause);
      exThrowable.initCause(causeThrowable);

      for (int j = 0; j < 50; j++) {
        // Only the first 15 inner iterations call F.nFF and set iI on the thread's f$ object to j.
        if (j < 15) {
          F.nFF(-j, j, j % 2 == 0);
          ((F) cThread.f$).iI = j;
        }

        HS.aHS(cThread, 0, j, exThrowable, hitTable, hashMap);

        causeThrowable.hn$ = !causeThrowable.hn$;

        ((F) cThread.f$).iI++;

        if (HS.aHS(cThread, 1, 0L, exThrowable, hitTable, hashMap)) {
          exThrowable.hk$ = -j;
          exThrowable.hi$ = cThread.hi$ / 2;
          hitTable[exThrowable.hi$] = new TKM.TinyKeyData(i, 0L);
        }
      }
      // Called once per outer iteration on the object built before the loop.
      frame.pTM();
    }

    runningThread = null;
    LoggerUtil.info("Scorch ended successfully");
  }
}
