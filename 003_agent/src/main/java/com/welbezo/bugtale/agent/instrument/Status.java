/*
 * Defines integer status codes 1 through 6; ValueReporter.collect returns RECORDED after storing a
 * record and MISSING when a lookup comes back empty. ALL_CODES lists all six in ascending order.
 */
package com.welbezo.bugtale.agent.instrument;

public final class Status {
    public static final int RECORDED;
    public static final int MISSING;
    public static final int STAGE_THREE;
    public static final int STAGE_FOUR;
    public static final int STAGE_FIVE;
    public static final int STAGE_SIX;
    private static final int[] ALL_CODES;

    static {
        RECORDED = 1;
        MISSING = 2;
        STAGE_THREE = 3;
        STAGE_FOUR = 4;
        STAGE_FIVE = 5;
        STAGE_SIX = 6;
        ALL_CODES = new int[]{RECORDED, MISSING, STAGE_THREE, STAGE_FOUR, STAGE_FIVE, STAGE_SIX};
    }
}
