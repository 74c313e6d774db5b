/*
 * Named states used by FinallyRangeVisitor while scanning a method's handlers.
 */
package com.welbezo.bugtale.agent.instrument;

final class TryRangeState
{
    public static final int STATE_HANDLER = 1;
    public static final int STATE_IN_FINALLY = 2;
    public static final int STATE_IDLE = 3;
    private static final int[] STATE_VALUES = { 1, 2, 3 };
}
