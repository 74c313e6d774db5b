/*
 * Describes one frame value type: the class name used as field owner and local type, its field
 * descriptor, the method name and descriptor that fetch it, the field name prefix, the load opcode
 * and the field count. A size of -1 means the count is computed on each getSize call from the
 * descriptor's first character and the leaf flag.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.FLC;

public final class ValueType {
	
	private final String name;
	private final String desc;
	private final String owner;
	private final String methodDesc;
	private final String fieldPrefix;
	private final int opcode;
	
	private int size;
	private boolean isLeaf;
	
	public ValueType(final String name, final String desc, final String owner,
					 final String methodDesc, final String fieldPrefix, final int opcode, final int size) {
		
		// The short form always builds a non-leaf type.
		this(name, desc, owner, methodDesc, fieldPrefix, opcode, size, false);
	}
	
	public ValueType(final String name, final String desc, final String owner,
					 final String methodDesc, final String fieldPrefix, final int opcode, final int size,final boolean isLeaf) {
		this.name = name;
		this.desc = desc;
		this.owner = owner;
		this.methodDesc = methodDesc;
		this.fieldPrefix = fieldPrefix;
		this.opcode = opcode;
		this.size = size;
		this.isLeaf = isLeaf;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getDesc() {
		return desc;
	}
	
	public final String getMethodName() {
		// The owner field is what FrameValue.emitStore invokes as the method name.
		return owner;
	}
	
	public final String getMethodDesc() {
		return methodDesc;
	}
	
	public final String getFieldPrefix() {
		return fieldPrefix;
	}
	
	public final int getOpcode() {
		return opcode;
	}
	
	public final int getSize() {
		if (size == -1) {
			return computeSize(desc);
		}
		return size;
	}
	
	/**
	 * Each of I, L, J, F and D maps to a leaf or non-leaf FLC getter; any other first character
	 * yields 0 fields.
	 */
	private int computeSize(final String descType) {
		switch (descType.charAt(0)) {
			case 'I':
				return isLeaf ? FLC.gLFIL() : FLC.gFIL();
			case 'L':
				return isLeaf ? FLC.gLFOL() : FLC.gFOL();
			case 'J':
				return isLeaf ? FLC.gLFLL() : FLC.gFLL();
			case 'F':
				return isLeaf ? FLC.gLFFL() : FLC.gFFL();
			case 'D':
				return isLeaf ? FLC.gLFDL() : FLC.gFDL();
			default:
				return 0;
		}
	}
}
