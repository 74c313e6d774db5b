package com.welbezo.bugtale.agent.instrument;

/**
 * Outcomes of recording a thread's call sites (CH.evaluate) and of each slot's recorder.
 */
public final class ResultCodes {
    public static final int COMMITTED = 0;
    public static final int SUCCESS = COMMITTED;
    public static final int NOT_TRACKED = 1;
    public static final int EXPIRED = 2;
    public static final int RESTORE_FAILED = 3;
    public static final int FAILED = 4;
    public static final int THREAD_LIMITED = 5;
    public static final int MISSING_DATA = 6;
    public static final int NO_RECORDER = 7;
}
