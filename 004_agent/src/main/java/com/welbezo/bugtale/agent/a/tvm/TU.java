/*
 * Provides currentTime as a coarse clock that uT advances.
 */
package com.welbezo.bugtale.agent.a.tvm;

/**
 * Cheap clock: advances by one second per call and resyncs with the system clock every maxTicks calls.
 */
public class TU {
    private static int maxTicks = 20;
    /**
     * Starts above maxTicks, so the first uT syncs with the system clock. After that, twenty
     * one-second steps follow before the next resync.
     */
    private static int tickCount = maxTicks + 1;

    public static long currentTime;

    public static void uT() {
        if (tickCount < maxTicks) {
            currentTime += 1000;
            tickCount++;
        } else {
            currentTime = System.currentTimeMillis();
            tickCount = 0;
        }
    }
}
