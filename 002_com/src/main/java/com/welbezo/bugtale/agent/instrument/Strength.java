/*
 * Ranks cache strengths from NONE up to STRONG_AND_PRIORITIZED; each value equals its constant's
 * ordinal.
 */
package com.welbezo.bugtale.agent.instrument;

public enum Strength {
	NONE(0), WEAK_AND_DEPRIORITIZED(1), STRONG_AND_DEPRIORITIZED(2), WEAK(3), WEAK_AND_PRIORITIZED(4), STRONG(5), STRONG_AND_PRIORITIZED(6);

	private final int value;

	Strength(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}

	public static Strength fromValue(int value) {
		if ((value < 0) || (value >= values().length)) {
			return NONE;
		}

		// Indexing works because values equal ordinals: fromValue(5) gives STRONG, and
		// fromValue(7) gives NONE.
		return values()[value];
	}
}
