/*
 * Holder for four reference locals, o0 to o3, described to the instrumenter by TYPE and loaded
 * with ALOAD.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class OL extends L
{
    public static final String INTERNAL_NAME = Type.getInternalName(OL.class);

    public static final ValueType TYPE = new ValueType(
            INTERNAL_NAME, "Ljava/lang/Object;", "aO",
            "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;", "o",
            Opcodes.ALOAD, 4
    );

    // Locals.
    public Object o0, o1, o2, o3;

    @Override
    public void reset(final FrameCache threadFrames)
    {
        // The base reset runs first with AT.OBJECT_LOCALS; the slots are then nulled so a pooled
        // holder never keeps old objects reachable.
        super.reset(threadFrames, AT.OBJECT_LOCALS);
        // Clear out to null so any allocated objects can be released.
        this.o0 = null;
        this.o1 = null;
        this.o2 = null;
        this.o3 = null;
    }
}
