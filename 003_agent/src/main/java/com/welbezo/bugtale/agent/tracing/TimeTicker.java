package com.welbezo.bugtale.agent.tracing;

public class TimeTicker {

    public static long elapsedTime;

    private static int bumpLimit = 20;
    private static int bumpCount = bumpLimit + 1;

    // Reads the clock once every bumpLimit ticks; in between, advances by one second per tick.
    public static void tick() {
        if (bumpCount >= bumpLimit) {
            elapsedTime = System.currentTimeMillis();
            bumpCount = 0;
        } else {
            elapsedTime += 1000;
            bumpCount++;
        }
    }

}
