/*
 * Collects a method's local variable debug entries while its code is visited and, in
 * registerTable, flattens them into an int table and a name array handed to
 * TT.tvmOperations.registerLocalsTable. Labels are mapped to instruction offsets counted by
 * advanceOffset, and each local index keeps one FrameSlotRef per normalized type, obtained from
 * the frame's get*State methods. visitLabel must already have seen an entry's begin and end labels
 * when addLocal records it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class LocalsTable {
	
	private final StackSlotState frame;
	/**
	 * Local index to a map from normalized type descriptor (from toSlotType) to the FrameSlotRef
	 * shared by every local of that type at that index.
	 */
	private final HashMap slotsByIndex;
	private final HashMap labelOffsets;
	private final ArrayList entries;
	
	private int maxLocals;
	private int currentOffset;
	
	public LocalsTable(final StackSlotState frame) {
		this.frame = frame;
		this.slotsByIndex = new HashMap();
		this.labelOffsets = new HashMap();
		this.entries = new ArrayList();
		this.maxLocals = 0;
		// Starts at -1 so the first advanceOffset yields offset 0; labels visited before any
		// advance map to -1.
		this.currentOffset = -1;
	}
	
	public final FrameSlotRef getFirstSlot(final int index) {
		final HashMap localState = (HashMap) slotsByIndex.get(index);
		
		if (localState == null || localState.isEmpty()) {
			return null;
		}
		
		// Returns whichever entry the HashMap iterator yields first, so with several types at one
		// index the choice is not fixed.
		return (FrameSlotRef) localState.values().iterator().next();
	}
	
	public final FrameSlotRef getSlot(final int index, final String type) {
		final HashMap state = (HashMap) slotsByIndex.get(index);
		if (state == null) {
			return null;
		}
		
		return (FrameSlotRef) state.get(type);
	}
	
	public final void advanceOffset() {
		currentOffset++;
	}
	
	public final void visitLabel(final Label label) {
		labelOffsets.put(label.getUniqueId(), currentOffset);
	}
	
	public final void addLocal(final String name, final String type,
							   final Label beginLabel, final Label endLabel, final int index,
							   final int localIdx) {
		// update maxLocals in any case, even for discarded frames
		maxLocals = Math.max(maxLocals, index);
		
		// Discarding frames allocate no slots and record no entries.
		if (frame.discardsLocals()) {
			return;
		}
		
		final Integer key = index;
		HashMap slot = (HashMap) slotsByIndex.get(key);
		final String localType = toSlotType(type);
		FrameSlotRef stateRef;
		
		if (slot == null) {
			slot = new HashMap();
			slotsByIndex.put(key, slot);
		} else {
			stateRef = (FrameSlotRef) slot.get(localType);
			if (stateRef != null) {
				recordEntry(stateRef, name, type, beginLabel, endLabel, index, localIdx);
				return;
			}
		}
		switch (type.charAt(0)) {
			case 'B':
			case 'C':
			case 'S':
			case 'Z':
			case 'I':
				stateRef = frame.getIntState(index);
				break;
			case 'L':
			case '[':
				stateRef = frame.getRefState(index);
				break;
			case 'F':
				stateRef = frame.getFloatState(index);
				break;
			case 'D':
				stateRef = frame.getDoubleState(index);
				break;
			case 'J':
				stateRef = frame.getLongState(index);
				break;
			default:
				stateRef = null;
		}
		
		// Unknown descriptors, and frames that hand back null such as a leaf StandardFrame out of
		// capacity, record nothing and leave an empty map at this index, which getFirstSlot treats
		// as absent.
		if (stateRef == null) {
			return;
		}
		
		slot.put(localType, stateRef);
		recordEntry(stateRef, name, type, beginLabel, endLabel, index, localIdx);
	}
	
	private static String toSlotType(final String type) {
		switch (type.charAt(0)) {
			case 'L':
				return "Ljava/lang/Object;";
			case 'F':
				return "F";
			case 'D':
				return "D";
			case 'J':
				return "J";
			case 'Z':
			case 'C':
			case 'S':
			case 'I':
			case 'B':
				return "I";
			case '[':
				return "Ljava/lang/Object;";
		}
		
		return "N/A";
	}
	
	public final void updateMaxLocals(final int idx) {
		maxLocals = Math.max(idx, maxLocals);
	}
	
	private static byte typeCode(final String type) {
		switch (type.charAt(0)) {
			case 'L':
			case '[':
				return 9;
			case 'Z':
				return 1;
			case 'B':
				return 2;
			case 'C':
				return 3;
			case 'S':
				return 4;
			case 'I':
				return 5;
			case 'J':
				return 6;
			case 'F':
				return 7;
			case 'D':
				return 8;
			default:
				return 0;
		}
	}
	
	private void recordEntry(final FrameSlotRef slotRef, final String name,
							 final String type, final Label beginLabel, final Label endLabel, final int index,
							 final int localIdx) {
		final int slotIdx = slotRef.getFieldIndex();
		// Both lookups are unboxed directly, so the labels must already be in labelOffsets.
		int startOffset = (Integer) labelOffsets.get(beginLabel.getUniqueId());
		int endOffset = (Integer) labelOffsets.get(endLabel.getUniqueId());
		// A known start is shifted by one, while a start of -1 forces the end to -2; with offsets
		// 3 and 10 the entry spans 4 to 11, and an end of 0 stays 0.
		if (startOffset >= 0) {
			startOffset++;
		} else {
			endOffset = -2;
		}
		
		if (endOffset > 0) {
			endOffset++;
		}
		entries.add(new LocalVariableEntry(index,
			name, typeCode(type), startOffset, endOffset,
			slotRef.getValue(), slotIdx, localIdx));
	}
	
	public final void registerTable(final int methodId, final int resolvedMaxStack, final int resolvedMaxLocals) {
		
		// The frame's default index, which for a StandardFrame is its count of extra FrameValues,
		// is what fillTable uses to turn value indices into list indices.
		final int localsSize = frame.getDefaultIndex();
		String[] labels = new String[entries.size()];
		final int[] table = new int[entries.size() * 5];
		int slot = 0;
		final Iterator iterator = entries.iterator();
		
		while (iterator.hasNext()) {
			final LocalVariableEntry entry = ((LocalVariableEntry) iterator.next());
			entry.fillTable(table, labels, slot++, localsSize);
		}
		
		TT.tvmOperations.registerLocalsTable(methodId, table, labels, resolvedMaxStack, resolvedMaxLocals);
	}
	
	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		
		final int localIdx = frame.getDefaultIndex();
		sb.append("locals table (");
		sb.append("frame id: ");
		sb.append(frame.getId());
		sb.append(", type: ");
		sb.append(frame.typeName());
		sb.append("): ");
		final Iterator iterator = entries.iterator();
		
		while(iterator.hasNext()) {
			final LocalVariableEntry entry = (LocalVariableEntry) iterator.next();
			sb.append(entry.describe(localIdx));
		}
		if (entries.isEmpty()) {
			sb.append("[no locals - none or missing debug symbols] ");
		}
		return sb.toString();
	}
}
