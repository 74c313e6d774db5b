package com.welbezo.bugtale.agent.instrument;

final class MessageMode {

    public static final int STRING_MODE = 1;
    public static final int FIELD_MODE = 2;

    private static final int[] VALUES = new int[]{1, 2};
}
