/*
 * Holds a per-method cache timeout with a Strength; the boolean constructor maps true to STRONG
 * and false to WEAK.
 */
package com.welbezo.bugtale.agent.instrument;

public final class CacheEntry {
	private final long timeout;
	private final Strength strength;

	public CacheEntry(long timeout, boolean isStrong) {
		this(timeout, isStrong ? Strength.STRONG : Strength.WEAK);
	}

	public CacheEntry(long timeout, Strength strength) {
		this.timeout = timeout;
		this.strength = strength;
	}

	public final long getTimeout() {
		return timeout;
	}

	public final int getStrengthValue() {
		return strength.getValue();
	}

	/**
	 * True only for STRONG, not for STRONG_AND_PRIORITIZED or STRONG_AND_DEPRIORITIZED.
	 */
	public final boolean isStrong() {
		return strength == Strength.STRONG;
	}
}
