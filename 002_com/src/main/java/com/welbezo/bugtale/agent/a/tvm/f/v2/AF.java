/*
 * Abstract base for frames kept per thread as a singly linked stack: the thread's f$ field is the
 * head, and each frame's n, inherited from FON, points to the frame below. Every pop fetches the
 * thread's allocator from GP. Subclasses supply popFrame, which returns the frame below.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.GP;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public abstract class AF extends FON {
	protected long stackDepth;
	protected long frameId;

	protected abstract AT getFrameType();

	protected abstract AF popFrame(boolean leaveMethod, Thread thread, ThreadFrameAllocator allocator);

	protected AF() {
	}

	public void p() {
		Thread curThread = Thread.currentThread();
		ThreadFrameAllocator allocator = GP.getAllocator(curThread);
		popFrame(true, curThread, allocator);
	}

	public void pTM() {
		Thread curThread = Thread.currentThread();
		ThreadFrameAllocator allocator = GP.getAllocator(curThread);
		AF frame = (AF)curThread.f$;

		// Unwinds each frame above this one (leaveMethod false) and stops at this frame, which
		// stays, or stops when the stack empties.
		while (frame != this && frame != null) {
			frame = frame.popFrame(false, curThread, allocator);
		}
		LF.pLF(curThread, allocator);
	}

	public static void pTM(long id) {
		Thread curThread = Thread.currentThread();
		ThreadFrameAllocator allocator = GP.getAllocator(curThread);
		AF frame = (AF)curThread.f$;

		// Frames whose id is above the given one are unwound. With ids 7, 6, 5 from the top and id
		// 5, frames 7 and 6 go and 5 stays.
		while (frame != null && id < frame.frameId) {
			frame = frame.popFrame(false, curThread, allocator);
		}
		LF.pLF(curThread, allocator);
	}

	public static void pA() {
		Thread thread = Thread.currentThread();
		pA(thread);
	}

	public static void pA(Thread thread) {
		ThreadFrameAllocator allocator = GP.getAllocator(thread);
		AF frame = (AF)thread.f$;
		while (frame != null) {
			frame = frame.popFrame(false, thread, allocator);
		}
		thread.f$ = null;
		if (thread.fLen$ != 0) {
			LoggerUtil.warn("F.pA: Expected fLen$ to be 0, but was " + thread.fLen$);
			thread.fLen$ = 0;
		}
		LF.pLF(thread, allocator);
	}
}
