/*
 * Holds one debug-table local variable and writes it as five ints plus a name into the arrays that
 * LocalsTable.registerTable builds. The second int is either the stored internalIndex or one
 * packed from the owning FrameValue's list position and the field index.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;

public final class LocalVariableEntry {
	
	private int index;
	private byte type;
	private int start;
	private int end;
	private String name;
	private FrameValue slot;
	private int fieldIndex;
	private int internalIndex;
	
	public LocalVariableEntry(final int index, final String name,
							  final byte type, final int start, final int end, final FrameValue slot,
							  final int fieldIndex, final int internalIndex) {
		this.index = index;
		this.name = name;
		this.type = type;
		this.start = start;
		this.end = end;
		this.slot = slot;
		this.fieldIndex = fieldIndex;
		this.internalIndex = internalIndex;
	}
	
	public final void fillTable(final int[] table, final String[] tableNames,
								final int slot, final int localsSize) {
		
		// Entry slot 3 fills table[15] to table[19]: local index, internal index, type code, start
		// offset, end offset.
		final int offset = slot * 5;
		table[offset] = index;
		if(TT.c.readLocalsDirectly) {
			table[offset + 1] = internalIndex;
		} else {
			table[offset + 1] = computeInternalIndex(localsSize);
		}
		table[offset + 2] = type;
		table[offset + 3] = start;
		table[offset + 4] = end;
		tableNames[slot] = name;
	}
	
	private int computeInternalIndex(final int localsSize) {
		int listIndex;
		
		// Negative FrameValue indices, -1 and -2 for the frames' base values, are kept as is;
		// others count from the end, so with localsSize 3 index 0 gives list index 2.
		if (slot.getIndex() < 0) {
			listIndex = slot.getIndex();
		} else {
			listIndex = localsSize - 1 - slot.getIndex();
		}
		
		int internalIndex = listIndex;
		// The list index takes the upper bits and only the low five bits of fieldIndex are kept:
		// list index 2 with field index 7 gives 2<<5|7 = 71, and list index -1 gives -32|7 = -25.
		internalIndex <<= 5;
		internalIndex |= (fieldIndex & 0b11111);
		return internalIndex;
	}
	
	public final String describe(final int localsSize) {
		final int listIndex;
		
		if (slot.getIndex() < 0) {
			listIndex = slot.getIndex();
		} else {
			listIndex = localsSize - 1 - slot.getIndex();
		}
		
		return "[index: " + index + ", name: " + name + ", " +
				   "internal index: " + computeInternalIndex(localsSize) + ", type: " + typeName(type) + ", scope: (" + start +
				   ", " + end + "), list Index: " + listIndex + ", field Index: " + fieldIndex + "] ";
	}
	
	/**
	 * Maps the codes produced by LocalsTable.typeCode back to names; any code outside 0 to 9 gives
	 * [ERROR].
	 */
	private static String typeName(final byte typeVal) {
		switch (typeVal) {
			case 9:
				return "java.lang.Object";
			case 1:
				return "boolean";
			case 2:
				return "byte";
			case 3:
				return "char";
			case 4:
				return "short";
			case 5:
				return "int";
			case 6:
				return "long";
			case 7:
				return "float";
			case 8:
				return "double";
			case 0:
				return "[UNKNOWN]";
		}
		
		return "[ERROR]";
	}
}
