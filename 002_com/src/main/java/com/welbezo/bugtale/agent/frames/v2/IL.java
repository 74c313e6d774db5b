package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class IL extends LocalsFrame {
	
	public static final ValueType TYPE = new ValueType("com/sparktale/bugtale/agent/a/tvm/f/v2/IL",
			"I", "aI", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i", 21, 4);
	
	public int i0;
	public int i1;
	public int i2;
	public int i3;
	
	@Override
	public void reset(ThreadFrameAllocator allocator) {
		super.reset(allocator, FrameType.INT_LOCALS);
	}
}
