package com.welbezo.bugtale.agent.instrument;

/**
 * State enum for the TryFinallyTracker to track handler entry/exit.
 */
final class TryFinallyState {
    public static final int AWAITING_HANDLER = 1;
    public static final int IN_HANDLER = 2;
    public static final int IDLE = 3;

    private static final int[] VALUES = { AWAITING_HANDLER, IN_HANDLER, IDLE };
}
