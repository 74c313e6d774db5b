/*
 * Collects per-method cache settings keyed by method name plus descriptor; a repeated key replaces
 * its entry, and getEntries returns the live map.
 */
package com.welbezo.bugtale.agent.methodmap;

import com.welbezo.bugtale.agent.instrument.CacheEntry;

import java.util.HashMap;
import java.util.Map;

public class MethodSettings {
	private final Map entries = new HashMap();

	public Map getEntries() {
		return entries;
	}

	public void addEntry(String nameAndDesc, long timeoutNS, boolean strong) {
		entries.put(nameAndDesc, new CacheEntry(timeoutNS, strong));
	}
}
