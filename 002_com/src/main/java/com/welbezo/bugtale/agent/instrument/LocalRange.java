/*
 * Instruction-index span of one local variable entry; the collector queries it with start
 * inclusive and end exclusive.
 */
package com.welbezo.bugtale.agent.instrument;

final class LocalRange {
	public int start;
	public int end;

	public LocalRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
