package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;

// A pooled node of a frame's locals list (F.h); reset hands it back to the thread's FrameCache.
public abstract class L extends FON {
    public abstract void reset(FrameCache cache);

    public void reset(FrameCache cache, AT type) {
        cache.push(type, this);
    }
}
