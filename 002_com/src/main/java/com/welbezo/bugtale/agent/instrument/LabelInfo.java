/*
 * Position of a label: its instruction index, plus a targetOffset that stays -1 until the
 * collector fills it.
 */
package com.welbezo.bugtale.agent.instrument;

final class LabelInfo {
	protected final int offset;
	protected int targetOffset;

	public LabelInfo(int offset, int targetOffset) {
		this.offset = offset;
		this.targetOffset = -1;
	}
}
