/*
 * Links one method local to a numbered field of a FrameValue; unless locals are read directly,
 * emitStore emits the bytecode that copies the local into that field.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;

public final class FrameSlotRef {
	
	private final FrameValue value;
	private final int index;
	private final int fieldIndex;
	
	public FrameSlotRef(final FrameValue value, final int index, final int fieldIndex) {
		this.value = value;
		this.index = index;
		this.fieldIndex = fieldIndex;
	}
	
	public final FrameValue getValue() {
		return value;
	}
	
	public final int getFieldIndex() {
		return fieldIndex;
	}
	
	public final void emitStore(final LocalsTrackingAdapter mv) {
		if (!TT.c.readLocalsDirectly) {
			value.emitLoad(mv, index, fieldIndex);
		}
	}
}
