/*
 * Pooled locals node holding four int slots, i0 to i3, pushed onto an F frame's locals list by
 * F.aI(). TYPE's last argument, 4, equals the number of slot fields.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.LocalsSpec;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class IL extends LocalsFrame {
    public static final String INTERNAL_NAME = Type.getInternalName(IL.class);

    public static final LocalsSpec TYPE =
            new LocalsSpec(INTERNAL_NAME, "I", "aI", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i",
                    Opcodes.ILOAD, 4);

    public int i0;
    public int i1;
    public int i2;
    public int i3;

    @Override
    public void reset(ObjectPool pool) {
        // Only returns the node to the pool under INT_LOCALS; slot values stay until reuse.
        super.reset(pool, FrameType.INT_LOCALS);
    }
}
