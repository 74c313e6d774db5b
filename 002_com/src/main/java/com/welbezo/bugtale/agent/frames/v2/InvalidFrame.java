/*
 * Pushes and pops pooled frames of the invalid type on the current thread's linked frame stack.
 * pushFrame increments the thread's iFC$ counter and links the frame on top of thread.f$. popFrame
 * unlinks it, returns it to the allocator's pool and decrements the counter.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;

public class InvalidFrame extends AbstractFrame {

	@Override
	protected final FrameType getFrameType() {
		return FrameType.INVALID_FRAME;
	}

	public static InvalidFrame pushFrame() {
		Thread thread = Thread.currentThread();
		thread.iFC$++;
		InvalidFrame frame = ThreadFrameAllocator.getInvalidFrame();
		frame.next = (AbstractFrame)thread.f$;
		thread.f$ = frame;
		// Depth counts from 1 at the bottom of the stack, so pushing onto a frame of depth 3 gives
		// depth 4.
		frame.stackDepth = frame.next == null ? 1 : ((AbstractFrame) frame.next).stackDepth + 1;
		return frame;
	}

	@Override
	protected final AbstractFrame popFrame(boolean exception, Thread thread, ThreadFrameAllocator allocator) {
		if (thread.f$ == null) {
			return null;
		}

		// Returns the frame below this one; when thread.f$ is null nothing is unlinked, pooled or
		// counted.
		AbstractFrame oldFrame = (AbstractFrame) next;
		thread.f$ = next;
		allocator.returnToPool(getFrameType(), this);
		thread.iFC$--;
		return oldFrame;
	}
}
