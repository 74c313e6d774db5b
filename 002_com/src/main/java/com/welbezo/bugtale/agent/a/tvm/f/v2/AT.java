/*
 * Kinds of pooled objects that an allocator releases by type; MAX is the count of constants, nine.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

public enum AT {
	FRAME,
	LEAFFRAME,
	INVALID_FRAME,
	INT_LOCALS,
	FLOAT_LOCALS,
	LONG_LOCALS,
	DOUBLE_LOCALS,
	OBJECT_LOCALS,
	INST_OBJECTS;

	public static final int MAX = AT.values().length;
}
