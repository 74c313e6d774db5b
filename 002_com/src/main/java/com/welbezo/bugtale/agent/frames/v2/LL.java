/*
 * Holds four long locals in a pooled frame. reset returns the object to the allocator's pool under
 * the long-locals type and leaves the fields as they are, so a reused instance keeps old values
 * until they are overwritten.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class LL extends LocalsFrame {
	
	public static final ValueType TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LL",
			"J", "aL", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;", "l", 22, 4);
	
	public long l0;
	public long l1;
	public long l2;
	public long l3;
	
	@Override
	public void reset(ThreadFrameAllocator allocator) {
		super.reset(allocator, FrameType.LONG_LOCALS);
	}
}
