package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;

// The instrumentation objects attached to one frame by F.aI; pooled as AT.INST_OBJECTS.
public class IO extends FON {
    public final I[] iOs = new I[8];
    public int nIO;

    public boolean add(I inst) {
        if (nIO == iOs.length) {
            return false;
        }
        iOs[nIO++] = inst;
        return true;
    }

    public void methodEnter() {
        for (int i = 0; i < nIO; i++) {
            iOs[i].mE();
        }
    }

    public void methodLeave(F frame) {
        for (int i = 0; i < nIO; i++) {
            iOs[i].mL();
        }
        release(frame);
    }

    public void methodUnwind(F frame) {
        for (int i = 0; i < nIO; i++) {
            iOs[i].mU();
        }
        release(frame);
    }

    private void release(F frame) {
        for (int i = 0; i < nIO; i++) {
            iOs[i] = null;
        }
        nIO = 0;
        frame.iO = null;
        FrameCache.release(AT.INST_OBJECTS, this);
    }
}
