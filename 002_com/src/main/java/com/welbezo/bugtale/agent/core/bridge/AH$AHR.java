/*
 * Immutable pair of strings, created only through the package-private factories; empty() leaves
 * both fields null.
 */
package com.welbezo.bugtale.agent.core.bridge;

public class AH$AHR {
	public final String head;
	public final String tail;

	private AH$AHR(String head, String tail) {
		this.head = head;
		this.tail = tail;
	}

	static AH$AHR empty() {
		return new AH$AHR(null, null);
	}

	static AH$AHR of(String head, String tail) {
		return new AH$AHR(head, tail);
	}
}
