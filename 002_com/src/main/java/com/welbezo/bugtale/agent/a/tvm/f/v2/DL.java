/*
 * Pooled block of four double local slots, d0 to d3, linked into a frame's locals chain. Reset
 * hands the block back under the DOUBLE_LOCALS kind.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public class DL extends L {

	public static final ValueType TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/DL", "D", "aD",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;", "d", Opcodes.DLOAD, 4);

	public double d0, d1, d2, d3;

	@Override
	public void reset(FrameCache allocator) {
		super.reset(allocator, AT.DOUBLE_LOCALS);
	}
}
