package com.welbezo.bugtale.agent.config;

/**
 * Coarse clock: reads the system time only on every (tickLimit + 1)-th call of uT and otherwise advances it by one second.
 * Not synchronized.
 *
 */
public class TU {
    public static long t = 0;
    private static int tickLimit = 20;
    private static int tickCount = tickLimit + 1; // first time it is called will be the heavyweight one

    public static void uT() {
        if (tickCount < tickLimit) {
            t += 1000;
            tickCount++;
        } else {
            t = System.currentTimeMillis();
            tickCount = 0;
        }
    }
}
