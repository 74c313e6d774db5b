package com.welbezo.bugtale.agent.pool;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.a.stt.CT;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AF;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FCN;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.FrameCache;

/**
 * Global pool of frame chunks, shared between threads.
 */
public class ChunkPool {
  /**
   * Singleton instance.
   */
  public static ChunkPool instance = new ChunkPool();

  /**
   * Unsafe array base offset.
   */
  private static final int baseOffset = UnsafeUtil.get().arrayBaseOffset(FCN[].class);

  /**
   * Unsafe array index scale.
   */
  private static final int indexScale = UnsafeUtil.get().arrayIndexScale(FCN[].class);

  /**
   * Pool of frame chunk entries.
   */
  private final FCN[] pool = new FCN[AT.MAX];

  /**
   * Empty constructor.
   */
  private ChunkPool() {
  }

  /**
   * Acquires a pooled frame list for use with the given allocation type.
   *
   * @param ref       Thread caller, to report statistics on.
   * @param allocType Allocation type.
   * @return Head link of the acquired chunk.
   */
  public FON acquire(FrameCache ref, AT allocType) {
    int allocIndex = allocType.ordinal();
    FCN rootChunk = this.pool[allocIndex];
    int currentOffset = ChunkPool.baseOffset + (ChunkPool.indexScale * allocIndex);
    FON resultFrame;

    // Loop in a quick CAS until we acquire the found root chunk.
    while (rootChunk != null) {
      if (UnsafeUtil.get().compareAndSwapObject(this.pool, currentOffset, rootChunk, rootChunk.n)) {
        // Report the stats on acquire.
        CT.handleAllocation(ref, CT.GLOBAL_REUSE, allocType);

        // Keep track of our head, extract our first known frame list to return.
        resultFrame = rootChunk.h;

        // Now, install the underlying chunk to our thread pool.
        rootChunk.n = ref.frameRef;

        // Set the current root chunk to our head.
        ref.frameRef = rootChunk;

        // Set the entry storage.
        rootChunk.h = null;

        // Return our acquired chunks.
        return resultFrame;
      }
      // Otherwise, our CAS has failed; another thread changed the pool slot.
      rootChunk = this.pool[allocIndex];
    }

    // Report the stats on alloc for this thread.
    CT.handleAllocation(ref, CT.INSTANTIATION, allocType);

    // Allocate a new frame chunk.
    rootChunk = new FCN(allocType);

    // Keep track of our head, extract our first known frame list to return.
    resultFrame = rootChunk.h;

    // Now, install the underlying chunk to our thread pool.
    rootChunk.n = ref.frameRef;

    // Set the current root chunk to our head.
    ref.frameRef = rootChunk;

    // Reset our root chunk's entry storage.
    rootChunk.h = null;

    // Return our acquired chunks.
    return resultFrame;
  }

  /**
   * Unloads a thread's trace into the global pool.
   *
   * @param thread Thread to unload.
   */
  public static void recycleThreadChunks(Thread thread) {
    // Pop off all call frames for the thread.
    AF.pA(thread);

    // Update our thread chunks.
    ChunkPool manager = ChunkPool.instance;

    // Check if our reference is null.
    FrameCache threadData = (FrameCache) thread.nM$;
    recycle:
    if (threadData == null) {
      // Thread doesn't have any current data. Ignore.
    } else {
      // Null check leaf frame.
      if (thread.lF$ != null) {
        // Hand the leaf frame over to the thread's storage.
        threadData.push(AT.LEAFFRAME, (FON) thread.lF$);
      }

      // Pre-cache our frame storage length.
      int poolLength = threadData.frames.length;

      // Return the links of every allocation type to the thread's chunks.
      for (int index = 0; index < poolLength; index ++) {
        // Extract the first link.
        FON reference = threadData.frames[index];

        // Pre-hold our head, next, and counter to reassign.
        FCN tip;
        FCN traverser = threadData.frameRef;
        FON next;
        int slot = 0, size = 0;

        // Recycle the frame-link chunk.
        while (reference != null) {
          // Set next reference.
          next = reference.n;
          // Move on to the next chunk once ten links were stored in the current one.
          if (slot == 10) {
            // Set the traverser to the next chunk.
            traverser = traverser.n;
            // Reset our slot.
            slot = 0;
          }
          // Handle non-existent links being set.
          if (traverser == null) {
            LoggerUtil.error("Failed to return thread " + thread.getId() + " missing chunks!");
            break recycle;
          }
          // Set current frame.
          reference.n = traverser.h;
          // Set chunk head to our reference.
          traverser.h = reference;
          // Increment counters.
          slot ++;
          size ++;
          // Set next reference.
          reference = next;
        }

        // If any links were stored, hand the used chunks back to the global pool.
        if (size != 0) {
          // Store the next root chunk we should keep.
          FCN nextStack = traverser.n;
          // Cache our current offset.
          int currentOffset = baseOffset + (indexScale * index);
          // Link the last used chunk to the pool's tip and swap in the thread's chunks.
          do {
            // Set base.
            tip = manager.pool[index];
            // Update frame reference (next).
            traverser.n = tip;
          } while (!UnsafeUtil.get().compareAndSwapObject(manager.pool, currentOffset, tip, threadData.frameRef));
          // Re-assign the root-frame-reference.
          threadData.frameRef = nextStack;
        }
      }
      // Finally, unassign frame link reference.
      thread.nM$ = null;
    }

    // Clear the thread's tracing state.
    thread.tobj$ = null;
    thread.crb$ = null;
    thread.amn$ = null;
    thread.lF$ = null;
    thread.fst$ = null;
    thread.pTF$ = null;
    thread.f$ = null;
    // Verify our frame length is cleared.
    if (thread.fLen$ != 0) {
      LoggerUtil.warn("GP.rt: Expected fLen$ to be 0, but was " + thread.fLen$);
    }
    // Reset our frame length.
    thread.fLen$ = 0;
  }
}
