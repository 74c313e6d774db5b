/*
 * Keeps one global lock-free list of node chunks per AT kind, shared by all threads. obtain pops a
 * whole chunk with a compare-and-swap on its bucket slot, or builds a new chunk, and gives the
 * caller the chunk's node list. The emptied chunk is kept in the thread pool's spare list. rT does
 * the reverse when a thread is released: it packs the thread's free nodes back into those spare
 * chunks, pushes the filled chunks onto the matching buckets, then clears the thread's frame
 * fields.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2.m;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.stats.CT;
import com.welbezo.bugtale.agent.frames.v2.AF;
import com.welbezo.bugtale.agent.frames.v2.AT;
import com.welbezo.bugtale.agent.instrument.ObjectPool;

public class GP
{
    public static GP instance = new GP();
    private static final int baseOffset, indexScale;
    static
    {
        // Raw array layout values used to address buckets[i] for the Unsafe CAS: offset =
        // baseOffset + indexScale * i.
        baseOffset = UnsafeUtil.get().arrayBaseOffset(FCN[].class);
        indexScale = UnsafeUtil.get().arrayIndexScale(FCN[].class);
    }

    /**
     * The array of bucketed chunks.
     */
    private final FCN[] buckets;

    private GP()
    {
        // One bucket per AT kind, indexed by ordinal.
        this.buckets = new FCN[AT.MAX];
    }

    public FON obtain(final ObjectPool tlp, final AT type)
    {
        final int index = type.ordinal();

        FCN nxt = buckets[index];
        final int offset = baseOffset + (indexScale * index);

        while (nxt != null)
        {
            // The CAS succeeds only if no other thread changed the bucket since it was read, so
            // each chunk is taken by exactly one thread.
            if (UnsafeUtil.get().compareAndSwapObject(this.buckets, offset, nxt, nxt.n))
            {
                // The returned node heads the chunk's whole list, up to MAX_OBJECTS nodes linked
                // through n, and the emptied chunk joins tlp.spare so rT can refill it later.
                CT.handleAllocation(tlp, CT.GLOBAL_REUSE, type);
                // Take the head node and keep the emptied chunk as a spare.
                final FON n = nxt.h;
                nxt.n = tlp.spare;
                tlp.spare = nxt;
                // Clear the head reference
                nxt.h = null;
                return n;
            }

            // Update the next chunk for processing.
            nxt = buckets[index];
        }

        // Reached only when the bucket is empty; a fresh chunk is built and handed out the same
        // way.
        CT.handleAllocation(tlp, CT.INSTANTIATION, type);
        final FCN fc = new FCN(type);
        final FON n = fc.h;
        fc.n = tlp.spare;
        tlp.spare = fc;
        // Clear the head reference
        fc.h = null;
        return n;
    }

    public static void rT(final Thread thread)
    {
        AF.pA(thread);
        final Thread t = thread;
        final GP gp = GP.instance;

        final ObjectPool tfs;
        // Labelled so that a shortage of spare chunks abandons the whole return, skipping the nM$
        // reset but still clearing the thread fields below.
        release:
        if ((tfs = (ObjectPool)t.nM$) != null)
        {
            // First, release any active 'leaf' frame (which may not be attached
            // to a thread but may occupy a slot by itself).
            if (t.lF$ != null)
            {
                // A leaf that was never attached is still held by the thread, so it joins the
                // LEAFFRAME free list and is returned with the rest.
                final FON node = (FON)t.lF$;

                // Add it to the pooled frame structure.
                tfs.pushFree(AT.LEAFFRAME, node);
            }

            //
            // Release all of the thread's objects fully back to the
            // global pool, removing as much as possible from this thread's
            // frame pool as we go.
            //
            for (int i=0; i < tfs.pools.length; i++)
            {
                // Nodes are packed into the thread's spare chunks, starting
                // with the first one.
                FCN priorSpare = tfs.spare;

                // Count the number of nodes we add to the chunks
                int added = 0;
                // count tracks the nodes in the current chunk and added the total for this kind;
                // both restart for every pool index.
                int count = 0;
                // Move each free node of this type into the spare chunks,
                // MAX_OBJECTS nodes per chunk.
                FON nxt = tfs.pools[i];

                while (nxt != null)
                {
                    final FON n = nxt;
                    nxt = nxt.n;

                    // If we've reached full capacity for an object chunk,
                    // then skip to the next and reset.
                    if (count == FCN.MAX_OBJECTS)
                    {
                        // With 23 free nodes the first two chunks get 10 each and the third gets
                        // 3, leaving priorSpare on the third chunk.
                        priorSpare = priorSpare.n;
                        count = 0;
                    }
                    // sanity check
                    if (priorSpare == null)
                    {
                        LoggerUtil.error("Failed to return thread " + t.getId() + " missing chunks!");
                        break release;
                    }

                    // Nodes are pushed onto the chunk's own list; chunks put into spare by obtain
                    // already have h cleared.
                    n.n = priorSpare.h;
                    priorSpare.h = n;
                    count++;
                    added++;
                }

                // If we actually have objects to add to the global pool, we need
                // to add the entire collection of filled chunks.
                if (added != 0)
                {
                    // Chunks after the last filled one stay with the thread; only the chain from
                    // tfs.spare to priorSpare is published.
                    final FCN lastChunk = priorSpare.n;
                    // Pool index i doubles as the bucket index, so it must equal the AT ordinal
                    // that obtain uses. The loop below retries until the CAS lands, relinking
                    // priorSpare.n to whatever head is current each time.
                    final int offset = baseOffset + (indexScale * i);
                    // Link the filled chunks in front of the existing
                    // bucketed linked list.
                    while (true)
                    {
                        // Take the current global chunk marker.
                        final FCN curr = gp.buckets[i];
                        // Set the current global head as the chunk following
                        // the last filled chunk.
                        priorSpare.n = curr;
                        // If we successfully CAS the bucket with the first
                        // filled chunk, then we complete the chain and break.
                        // If unsuccessful, try again with the new global head.
                        if (UnsafeUtil.get().compareAndSwapObject(gp.buckets, offset, curr, tfs.spare))
                        {
                            // Keep the remaining unused chunks as spares.
                            tfs.spare = lastChunk;
                            break;
                        }
                    }
                }
            }

            // Nullify the frame pools, invalidating access to this from any
            // frames.
            t.nM$ = null;
        }

        // Clear the thread-local variables from memory.
        t.tobj$ = null;
        t.crb$ = null;
        t.amn$ = null;
        t.lF$ = null;
        t.fst$ = null;
        t.pTF$ = null;
        t.f$ = null;

        // Every frame should have been popped by now; the count is still forced to 0 so a reused
        // thread starts from zero.
        if (t.fLen$ != 0)
        {
            LoggerUtil.warn("GP.rt: Expected fLen$ to be 0, but was " + t.fLen$);
        }
        t.fLen$ = 0;
    }
}
