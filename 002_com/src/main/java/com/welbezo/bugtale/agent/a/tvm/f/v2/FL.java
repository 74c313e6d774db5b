/*
 * Pooled block of four float local slots, f0 to f3, linked into a frame's locals chain. Reset
 * returns it under the FLOAT_LOCALS kind.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public class FL extends L {

	public static final ValueType TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/FL", "F", "aF",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;", "f", Opcodes.FLOAD, 4);

	public float f0, f1, f2, f3;

	@Override
	public void reset(FrameCache allocator) {
		super.reset(allocator, AT.FLOAT_LOCALS);
	}
}
