/*
 * Keeps per-thread identity and sequence state in fields on Thread itself: assignId stores a UUID
 * as two longs and resets the counter and mark, which incrementSeq, markStart and clearMark then
 * update.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.UUID;

public final class ThreadTracker {
    private static final UUID MAX_UUID = UUID.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");

    public static boolean isAssigned(Thread thread) {
        // A thread counts as assigned when either half of its id is nonzero.
        return !(thread.crsid1$ == 0L && thread.crsid2$ == 0L);
    }

    public static final void assignId(Thread thread) {
        UUID uuid;
        // Only the thread returned by ScorchRunner.getThread gets the all-ones UUID; every other
        // thread gets a random one.
        if (thread != ScorchRunner.getThread()) {
            uuid = UUID.randomUUID();
        } else {
            uuid = MAX_UUID;
        }

        thread.crsid1$ = uuid.getMostSignificantBits();
        thread.crsid2$ = uuid.getLeastSignificantBits();
        thread.crsi$ = 0L;
        thread.crti$ = -1L;
    }

    public static final void incrementSeq(Thread thread) {
        ++thread.crsi$;
    }

    public static final void markStart(Thread thread) {
        thread.crti$ = thread.crsi$;
    }

    public static final void clearMark(Thread thread) {
        thread.crti$ = -1L;
    }
}
