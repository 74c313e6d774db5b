package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.config.tvm.HS;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AllocationThrottle {
    // Next allowed time (in millis) per slot index
    private static volatile long[] threadNextAllowed;

    private static final long dayMillis = TimeUnit.DAYS.toMillis(1);

    // Limits the number of concurrently held slots
    private static Semaphore semaphore = null;

    public static void init(int userSpaceThreads) {
        if(!TT.c.aT){
            return;
        }

        threadNextAllowed = new long[userSpaceThreads / 2];
        semaphore = new Semaphore(TT.c.mETU);
    }

    public static boolean tryAcquireSlot() {
        // Fast-path checks
        if(!TT.c.aT){
            return true;
        }

        if (semaphore == null || threadNextAllowed == null) {
            return true;
        }

        // Do not allow if rate limits hit
        if (!reserveRateSlot()) {
            return false;
        }

        return semaphore.tryAcquire();
    }

    public static void releaseSlot() {
        if(!TT.c.aT){
            return;
        }

        if(semaphore == null){
            return;
        }

        semaphore.release();
    }

    public static void resetThreadBackoff(long[] stackHashes) {
        if(!TT.c.aT || stackHashes == null){
            return;
        }

        int maxAllocationsPerDay = TT.c.mSPD;

        if(threadNextAllowed == null || maxAllocationsPerDay <= 0){
            return;
        }

        for (long hash : stackHashes) {
            int b = HS.cHI(hash) / 2;
            if (b >= 0 && b < threadNextAllowed.length) {
                threadNextAllowed[b] = 0L; // allow resume instantly
            }
        }
    }


    // Gets the current time; if the thread's next allowed time has been reached, stores a new next allowed time
    // and returns true. Otherwise returns false.
    private static boolean reserveRateSlot() {
        int maxAllocationsPerDay = TT.c.mSPD;

        if(maxAllocationsPerDay <= 0){
            return true;
        }

        int threadIndex = Thread.currentThread().hi$;

        if (threadIndex < 0 || threadIndex >= threadNextAllowed.length) {
            return true; // threadIndex out of bounds
        }

        long next = threadNextAllowed[threadIndex];
        long now = System.currentTimeMillis();

        if (next > now) {
            return false; // still in back-off
        }

        long newNext = now + (dayMillis / maxAllocationsPerDay);
        threadNextAllowed[threadIndex] = newNext;

        return true;
    }
}
