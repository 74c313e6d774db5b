/*
 * Builds one chunk of MAX_OBJECTS objects of a single type, each prepended through its n link, and
 * hands them out from head h; allocate returns null once all ten are taken, and n chains chunks
 * together.
 */
package com.welbezo.bugtale.agent.tvm.frame.v2.pool;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;

public class FCN {
    public FON h;
    public FCN n;
    public static final int MAX_OBJECTS = 10;

    public FCN(AT ft) {
        FON fon, fonsHead = null;
        for (int i = 0; i < MAX_OBJECTS; i++) {
            fon = TT.tvmOperations.newInstance(ft);
            fon.n = fonsHead;
            fonsHead = fon;
        }

        this.h = fonsHead;
        this.n = null;
    }

    public FON allocate() {
        if (h == null)
            return null;

        FON ret = h;
        h = h.n;
        return ret;
    }
}
