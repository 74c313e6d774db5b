/*
 * Base for pooled locals nodes: each subclass's reset(pool) passes its own FrameType to
 * reset(pool, type), which returns the node to that pool's free list for that kind.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;
import com.welbezo.bugtale.agent.instrument.ObjectPool;

public abstract class LocalsFrame extends FrameNode {
    public abstract void reset(ObjectPool pool);

    public void reset(ObjectPool pool, FrameType type) {
        pool.pushFree(type, this);
    }
}
