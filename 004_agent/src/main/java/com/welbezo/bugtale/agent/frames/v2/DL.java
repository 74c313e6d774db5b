/*
 * Pooled locals node holding four double slots, d0 to d3, pushed onto an F frame's locals list by
 * F.aD. TYPE's last argument, 4, equals the number of slot fields.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.LocalsSpec;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class DL extends LocalsFrame {
    public static final String INTERNAL_NAME = Type.getInternalName(DL.class);

    public static final LocalsSpec TYPE =
            new LocalsSpec(INTERNAL_NAME, "D", "aD", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;", "d",
                    Opcodes.DLOAD, 4);

    public double d0;
    public double d1;
    public double d2;
    public double d3;

    @Override
    public void reset(ObjectPool pool) {
        // Only returns the node to the pool under DOUBLE_LOCALS; the slot fields keep their old
        // values until the node is reused.
        super.reset(pool, FrameType.DOUBLE_LOCALS);
    }
}
