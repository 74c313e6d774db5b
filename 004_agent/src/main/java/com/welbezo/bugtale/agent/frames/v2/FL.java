/*
 * Pooled locals node holding four float slots, f0 to f3, pushed onto an F frame's locals list by
 * F.aF. TYPE's last argument, 4, equals the number of slot fields.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.LocalsSpec;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class FL extends LocalsFrame {
    public static final String INTERNAL_NAME = Type.getInternalName(FL.class);

    public static final LocalsSpec TYPE =
            new LocalsSpec(INTERNAL_NAME, "F", "aF", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;", "f",
                    Opcodes.FLOAD, 4);

    public float f0;
    public float f1;
    public float f2;
    public float f3;

    @Override
    public void reset(ObjectPool pool) {
        // Only returns the node to the pool under FLOAT_LOCALS; the slot values remain until the
        // node is reused.
        super.reset(pool, FrameType.FLOAT_LOCALS);
    }
}
