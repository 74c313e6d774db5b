/*
 * Keeps, for each thread, one free list of FON frames per AT type, linked through FON.n. The lists
 * live in a FrameCache stored on the thread's nM$ field, so each thread only touches its own
 * cache. obtain pops the head of a type's list and refills an empty list from ChunkPool. release
 * and push put a frame back on top, so frames are reused last in, first out.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.stt.CT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FCN;
import com.welbezo.bugtale.agent.pool.ChunkPool;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;

public final class FrameCache {

    public final FON[] frames = new FON[AT.MAX];
    public long[] longBuffer = null;
    public FCN frameRef;

    private FrameCache() {
    }

    /**
     * The cache is created lazily on the first obtain from a thread.
     */
    public static FON obtain(AT type) {
        Thread t = Thread.currentThread();
        FrameCache cache;
        if ((cache = (FrameCache) t.nM$) == null) {
            cache = new FrameCache();
            t.nM$ = cache;
        }

        int idxAT = type.ordinal();
        FON fBase;
        if ((fBase = cache.frames[idxAT]) == null) {
            fBase = ChunkPool.instance.acquire(cache, type);
            cache.frames[idxAT] = fBase;
        } else {
            CT.handleAllocation(cache, CT.REUSE, type);
        }

        // Pops the frame by moving the list head to the frame's n link, which may be null.
        cache.frames[idxAT] = fBase.n;
        return fBase;
    }

    public static void release(AT type, FON frame) {
        Thread t = Thread.currentThread();
        FrameCache cache;
        if ((cache = (FrameCache) t.nM$) == null) {
            // A thread that never called obtain has no cache, so the frame is simply dropped here.
            return;
        }

        cache.push(type, frame);
    }

    public final void push(AT type, FON fL) {
        int idxAT = type.ordinal();
        fL.n = this.frames[idxAT];
        this.frames[idxAT] = fL;
    }
}
