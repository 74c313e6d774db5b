/*
 * Base class for pooled locals holders. Each subclass's one-argument reset calls the two-argument
 * form with its own frame type, which hands the object back to the allocator's pool.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public abstract class LocalsFrame extends FON {
	
	public abstract void reset(ThreadFrameAllocator allocator);

    public void reset(ThreadFrameAllocator allocator, FrameType frameType) {
    	allocator.returnToPool(frameType, this);
    }
}
