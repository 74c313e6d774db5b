/*
 * Callback contract for instrumentation attached to an F frame. F.aI calls a once, right after the
 * instance is stored. F.mE reaches mE through InstObjects.methodEnter. popFrame calls mL on a
 * normal leave or mU on an unwind, and after that the instance is dropped from the frame. The
 * constants give the name and descriptor of each callback.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class I {
    public static final String INTERNAL_NAME = Type.getInternalName(I.class);

    public static final String INST_APPLY_NAME = "a";
    public static final String INST_APPLY_DESC =
            "(" + F.INTERNAL_DESC + ")V";

    /**
     * Same name as INST_METHOD_ENTER_NAME; the descriptor that takes an F tells the two apart.
     */
    public static final String INST_STATIC_METHOD_ENTER_NAME = "mE";
    public static final String INST_STATIC_METHOD_ENTER_DESC =
            "(" + F.INTERNAL_DESC + ")V";

    public static final String INST_METHOD_ENTER_NAME = "mE";
    public static final String INST_METHOD_ENTER_DESC = "()V";
    public static final String INST_METHOD_LEAVE_NAME = "mL";
    public static final String INST_METHOD_LEAVE_DESC = "()V";
    public static final String INST_METHOD_UNWIND_NAME = "mU";
    public static final String INST_METHOD_UNWIND_DESC = "()V";

    public static final String INST_INSTANCE_NAME = "instance";
    public static final String INST_INSTANCE_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;";

    public abstract void a(F frame);

    public abstract void mE();

    public abstract void mL();

    public abstract void mU();
}
