package com.welbezo.bugtale.agent.instrument;

public final class IndexConstants {

    private static final int[] allValues = {
        1, 2, 3, 4, 5, 6
    };
    private static int flagOne = 1;
    private static int flagThree = 3;
    public static final int FIRST = 2;
    private static int flagFive = 5;
    public static final int SECOND = 4;
    private static int flagSix = 6;

    public static int[] getValues() {
        return allValues.clone();
    }

    public static int getValue(int index) {
        int[] values = getValues();
        return values[index];
    }

}
