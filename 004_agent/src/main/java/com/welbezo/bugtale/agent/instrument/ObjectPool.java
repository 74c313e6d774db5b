/*
 * Keeps per-thread free lists of FrameNode, one per AllocationType, in an ObjectPool stored in the
 * current thread's nM$ field and created on the first acquire. acquire pops the head, falling back
 * to GlobalFramePool when the list is empty. release pushes a node back onto the calling thread's
 * list.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.stats.CounterType;
import com.welbezo.bugtale.agent.runtime.tvm.frames.v2.AllocationType;
import com.welbezo.bugtale.agent.frames.v2.pool.FrameChunk;
import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;
import com.welbezo.bugtale.agent.frames.v2.pool.GlobalFramePool;

public final class ObjectPool {

    public final FrameNode[] pools;
    public long[] longBuffer;
    public FrameChunk spare;

    private ObjectPool() {
        this.pools = new FrameNode[AllocationType.MAX];
        this.longBuffer = null;
    }

    public static FrameNode acquire(AllocationType type) {
        Thread thread = Thread.currentThread();
        ObjectPool pool = (ObjectPool) thread.nM$;
        if(pool==null) {
            pool = new ObjectPool();
            thread.nM$ = pool;
        }
        FrameNode node;
        int typeIndex = type.ordinal();
        // On an empty list the node from the global pool is stored and then replaced just below,
        // so in both cases the head becomes node.n.
        if((node=pool.pools[typeIndex])==null){
            node = GlobalFramePool.instance.obtain(pool, type);
            pool.pools[typeIndex]=node;
        } else {
            //for stats
            CounterType.handleAllocation(pool, CounterType.REUSE, type);
        }
        pool.pools[typeIndex]=node.n;
        return node;
    }

    public static void release(AllocationType type, FrameNode node) {
        ObjectPool pool = (ObjectPool) (Thread.currentThread()).nM$;
        // A thread that never acquired has no pool, so a node it releases is not kept anywhere.
        if(pool==null) return;
        pool.pushFree(type, node);
    }

    public final void pushFree(AllocationType type, FrameNode node) {
        int index = type.ordinal();
        node.n=this.pools[index];
        this.pools[index]=node;
    }
}
