package com.welbezo.bugtale.agent.tvm.frame.v2.pool;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.stacktrace.StatType;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AF;
import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class GP {

	private static final GP instance;
	private static int chunkBaseOffset, chunkIndexScale;
	private static final long nextOffset;

	static {
		instance = new GP();

		LoggerUtil.info("Neo memory: using cached allocations");

		chunkBaseOffset = UnsafeUtil.get().arrayBaseOffset(FCN[].class);
		chunkIndexScale = UnsafeUtil.get().arrayIndexScale(FCN[].class);

		long tmp = -1;
		try {
			tmp = UnsafeUtil.get().objectFieldOffset(DummyFON.class.getField("n"));
		} catch (Throwable t) {
		}

        nextOffset = tmp;
	}

	private FCN[] chunks;
	private DummyFON allocatorHead;

	private GP() {
		this.chunks = new FCN[AT.MAX];
		this.allocatorHead = new DummyFON();
		allocatorHead.n = new ThreadFrameAllocator();
	}

	public static void sT(Thread thread) {
		if (thread.nM$ == null)
			instance.allocateAllocator(thread);
	}

	public ThreadFrameAllocator allocateAllocator(Thread thread) {
		ThreadFrameAllocator ret;
		FON temp;
		while ((temp = allocatorHead.n) != null) {
			if (UnsafeUtil.get().compareAndSwapObject(allocatorHead, nextOffset, temp, temp.n)) {
				temp.n = null;
				thread.nM$ = temp;
				ret = (ThreadFrameAllocator) thread.nM$;
				return ret;
			}
		}

		thread.nM$ = new ThreadFrameAllocator();
		return (ThreadFrameAllocator) thread.nM$;
	}

	public static ThreadFrameAllocator getAllocator(Thread th) {
		if (th.nM$ == null)
			return instance.allocateAllocator(th);
		else
			return (ThreadFrameAllocator) th.nM$;
	}

	public static void rT(Thread thread) {
		AF.pA(thread);
		instance.returnChunks(thread);
		thread.tobj$ = null;
		thread.crb$ = null;
		thread.amn$ = null;
		thread.lF$ = null;
		thread.fst$ = null;
		thread.pTF$ = null;
		thread.f$ = null;
		if (thread.fLen$ != 0)
			LoggerUtil.warn("GP.rt: Expected fLen$ to be 0, but was "+thread.fLen$);
		thread.fLen$ = 0;
	}

	private void returnChunks(Thread thread) {
		ThreadFrameAllocator tl = (ThreadFrameAllocator) thread.nM$;
		FON obj;
		int ret;
		FCN tip;
		int tipPoolCount;
		FON tmp;
		int idx;
		FCN old;
		FCN rest;

		//the leaf frame needs to be returned first
		if (thread.lF$ != null)
			tl.returnToPool(AT.LEAFFRAME, (FON) thread.lF$);

		for (int i = 0; i < tl.cachedFrames.length; i++) {
			//tip is a split pointer. All returns go to tip.h
			//once tip has FCN.MAX_OBJECTS, we use tip.n
			//to add to the pools. This enables fast returns as well as
			//minimal copying
			tip = tl.pendingFrame;
			tipPoolCount = 0;
			ret = 0;
			obj = tl.cachedFrames[i];

			while (obj != null) {
				tmp = obj.n;
				if (tipPoolCount == FCN.MAX_OBJECTS) {
					tip = tip.n;
					tipPoolCount = 0;
				}
				if (tip == null) {
					LoggerUtil.error("Failed to return thread "+thread.getId()+" missing chunks! chunk "+ret);
					return;
				}
				//stick old head into this nodes next
				obj.n = tip.h;
				//set new head to this node
				tip.h = obj;
				//move to next node in the list
				obj = tmp;

				tipPoolCount++;
				ret++;
			}

			//if we actually did return objects, we need to do some head or tail manipulation
			if (ret != 0) {
				tl.cachedFrames[i] = null;

				//the filled chunks from tl.pendingFrame up to tip are swapped into chunks[],
				//with tip linked in front of the current chunk cache. The allocator
				//keeps the chunks after tip
				rest = tip.n;

				idx = i;

				//raw offset of chunks[idx], computed the way AtomicReferenceArray does
				int offset = chunkBaseOffset + chunkIndexScale * idx;

				do {
					old = chunks[idx];
					tip.n = old;

					//grab the current chunk snapshot
					//then compare and swap. otherwise move along
				} while (!UnsafeUtil.get().compareAndSwapObject(chunks, (long) offset, old, tl.pendingFrame));

				tl.pendingFrame = rest;
			}
		}

		//hand the allocator back to the shared list
		releaseAllocator(thread);
	}

	private void releaseAllocator(Thread thread) {
		if (thread.nM$ == null)
			return;

		FON oldHead, tail = (FON) thread.nM$;
		do {
			oldHead = allocatorHead.n;
			tail.n = oldHead;
		}
		while (!UnsafeUtil.get().compareAndSwapObject(allocatorHead, nextOffset, oldHead, tail));

		thread.nM$ = null;
	}


	//static entry point; the work is done on the shared instance
	public static FON allocate(ThreadFrameAllocator allocator, AT ft) {
		return instance.allocateFromChunks(allocator, ft);
	}

	private FON allocateFromChunks(ThreadFrameAllocator allocator, AT ft) {

		FON ret;
		FCN head, tail;

		int idx = ft.ordinal();
		head = chunks[idx];

		//raw offset of chunks[idx], computed the way AtomicReferenceArray does
		int offset = chunkBaseOffset + chunkIndexScale * idx;

		//given a chunk availability list
		//loop over the available chunks trying to take one
		while (head != null) {
			if (UnsafeUtil.get().compareAndSwapObject(chunks, (long) offset, head, head.n)) {
				StatType.handleAllocation(allocator, StatType.GLOBAL_REUSE, ft);

				//a chunk has been taken, we can use it.
				//ret is the head of the chunk's object list
				ret = head.h;

				//push the chunk onto the allocator's chunk list
				head.n = allocator.pendingFrame;
				allocator.pendingFrame = head;

				//the chunk no longer holds the objects
				head.h = null;

				return ret;
			}
			head = chunks[idx];
		}

		//no available chunk, so create a new one
		StatType.handleAllocation(allocator, StatType.INSTANTIATION, ft);

		tail = new FCN(ft);
		ret = tail.h;

		//push the chunk onto the allocator's chunk list
		tail.n = allocator.pendingFrame;
		allocator.pendingFrame = tail;
		//the chunk no longer holds the objects
		tail.h = null;

		return ret;
	}
}
