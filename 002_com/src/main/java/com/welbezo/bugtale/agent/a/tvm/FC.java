package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.a.tvm.f.v2.LF;

/**
 * Frame factory: TT rewrites these bodies as the class loads to create the generated frame classes (F2, LF2).
 */
public class FC {
    public static F instance() {
        return new F();
    }

    public static LF leafInstance() {
        return new LF();
    }
}
