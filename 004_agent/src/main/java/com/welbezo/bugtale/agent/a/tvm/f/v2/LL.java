/*
 * Holder for four long locals, l0 to l3, described to the instrumenter by TYPE and loaded with
 * LLOAD.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class LL extends L
{
    public static final String INTERNAL_NAME = Type.getInternalName(LL.class);
    public static final ValueType TYPE = new ValueType(
            INTERNAL_NAME, "J", "aL",
            "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;", "l",
            Opcodes.LLOAD, 4
    );

    // Locals.
    public long l0, l1, l2, l3;

    @Override
    public void reset(final FrameCache threadFrames)
    {
        // Tags the shared reset with AT.LONG_LOCALS; primitive slots hold no references, so unlike
        // OL nothing is cleared here.
        super.reset(threadFrames, AT.LONG_LOCALS);
    }
}
