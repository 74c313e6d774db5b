/*
 * Holds four int locals. reset passes the FrameCache and AT.INT_LOCALS to the superclass's
 * two-argument reset and leaves the int fields unchanged.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.FrameCache;

public class IL extends L {
	
	public static final ValueType TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/IL",
			"I", "aI", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i", 21, 4);
	
	public int i0;
	public int i1;
	public int i2;
	public int i3;
	
	@Override
	public void reset(FrameCache allocator) {
		super.reset(allocator, AT.INT_LOCALS);
	}
}
