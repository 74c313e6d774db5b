package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;
import com.welbezo.bugtale.agent.instrument.ObjectPool;

public class InstObjects extends FrameNode {
    public final I[] instances = new I[3];
    /**
     * Neither methodLeave nor methodUnwind resets this count; F.aI zeroes it after acquiring the
     * object.
     */
    public int instanceCount = 0;

    public boolean addInstance(I instance) {
        // Refuses a fourth instance; F.aI then skips calling its a().
        if (instanceCount == instances.length) return false;

        instances[instanceCount++] = instance;
        return true;
    }

    public void methodEnter() {
        for (int i = 0; i < instanceCount; ++i) {
            instances[i].mE();
        }
    }

    public void methodLeave(F frameRef) {
        for (int i = 0; i < instanceCount; ++i) {
            instances[i].mL();
            instances[i] = null;
        }

        ObjectPool.release(FrameType.INST_OBJECTS, this);
        frameRef.instObjects = null;
    }

    public void methodUnwind(F frameRef) {
        for (int i = 0; i < instanceCount; ++i) {
            instances[i].mU();
            instances[i] = null;
        }

        ObjectPool.release(FrameType.INST_OBJECTS, this);
        frameRef.instObjects = null;
    }
}
