/*
 * Bounded map that evicts the least recently accessed entry. Access order is on, and after each
 * insert the eldest entry is dropped once the size exceeds maxEntries. For example, with a limit
 * of 2 holding a and b, reading a and then adding c evicts b.
 */
package com.welbezo.bugtale.agent;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMapLRU extends LinkedHashMap {
	private final int maxEntries;

	public static Map create(final int maxEntries) {
		return new LinkedMapLRU(16, 0.75f, maxEntries);
	}

	private LinkedMapLRU(int initialCapacity, float loadFactor, int maxEntries) {
		super(initialCapacity, loadFactor, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(final Map.Entry eldest) {
		return size() > this.maxEntries;
	}
}
