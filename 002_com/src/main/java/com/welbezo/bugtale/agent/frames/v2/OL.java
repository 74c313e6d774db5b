/*
 * Holds four object locals in a pooled frame. reset returns the holder to the pool under the
 * object-locals type and then nulls every field, so a pooled holder keeps no references to old
 * objects.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class OL extends LocalsFrame {

	public static final ValueType TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/OL",
			"Ljava/lang/Object;", "aO", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;", "o", 25, 4);
	
	public Object o0;
	public Object o1;
	public Object o2;
	public Object o3;
	
	@Override
	public void reset(ThreadFrameAllocator allocator) {
		super.reset(allocator, FrameType.OBJECT_LOCALS);
		o0 = null;
		o1 = null;
		o2 = null;
		o3 = null;
	}
}
