/*
 * Gives a thread a 128-bit id, stored as two longs on Thread, plus a call index and a trace-start
 * marker. assignId sets all four fields, and hasId treats an id with both halves zero as
 * unassigned.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.UUID;

/**
 * Tags Thread instances with unique identifiers.
 */
public final class ThreadIdentity {

	private static final UUID MAIN_THREAD_ID = UUID.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");

	public static boolean hasId(Thread thread) {
		return thread.crsid1$ != 0 || thread.crsid2$ != 0;
	}

	public static final void assignId(Thread t) {
		// The thread that ScorchRunnable.getActiveThread returns gets the fixed constant; every
		// other thread gets a random UUID.
		UUID id = (t != ScorchRunnable.getActiveThread())? UUID.randomUUID() : MAIN_THREAD_ID;
		t.crsid1$ = id.getMostSignificantBits();
		t.crsid2$ = id.getLeastSignificantBits();
		t.crsi$   = 0;
		// -1 means no trace start. markTraceStart copies the current index, so an index of 4
		// becomes the start 4.
		t.crti$   = -1;
	}

	public static final void incrementCallIndex(Thread t) {
		t.crsi$++;
	}

	public static final void markTraceStart(Thread t) {
		t.crti$ = t.crsi$;
	}

	public static final void clearTraceStart(Thread t) {
		t.crti$ = -1;
	}
}
