/*
 * Describes one frame value of a given ValueType that lives in a method local, and emits the
 * bytecode that fetches it from the main frame and copies method locals into its numbered fields.
 * Field numbers are handed out in order by nextFrameIndex until the type's size is used up.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class FrameValue {
	
	private final ValueType type;
	private final int index;
	private final Label label;
	/**
	 * Stays -1 until setLocalSlot is called, so emitStore and emitLoad need it set first.
	 */
	private int localSlot;
	private int nextIndex;
	
	public FrameValue(final ValueType type, final int index, final Label label) {
		this.type = type;
		this.index = index;
		this.label = label;
		this.localSlot = -1;
		this.nextIndex = 0;
	}
	
	public FrameValue(final ValueType type, final int index) {
		this(type, index, new Label());
	}
	
	public final ValueType getType() {
		return type;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final void setLocalSlot(final int localSlot) {
		this.localSlot = localSlot;
	}
	
	/**
	 * Yields 0, 1 and so on up to size minus one, then -1 on every later call; with size 3 the
	 * calls return 0, 1, 2, -1, -1.
	 */
	public final int nextFrameIndex() {
		if (nextIndex == type.getSize()) {
			return -1;
		}
		return nextIndex++;
	}
	
	public final void emitStore(final LocalsTrackingAdapter mv, final int frameLocal) {
		mv.visitLocalInsn(Opcodes.ALOAD, frameLocal);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welbezo/bugtale/agent/a/tvm/f/v2/F2", type.getMethodName(),
						   type.getMethodDesc(), false);
		mv.visitLocalInsn(Opcodes.ASTORE, localSlot);
		mv.visitLabel(label);
	}
	
	public final void emitLoad(final LocalsTrackingAdapter mv, int localIdx,
							   final int fieldIdx) {
		// load frame reference
		mv.visitLocalInsn(Opcodes.ALOAD, localSlot);
		// load local to stack
		mv.visitVarInsn(type.getOpcode(), localIdx);
		// store in frame
		mv.visitFieldInsn(Opcodes.PUTFIELD, type.getName(), type.getFieldPrefix() +
			fieldIdx, type.getDesc());
	}
	
	public final Label getLabel() {
		return label;
	}
}
