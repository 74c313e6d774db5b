/*
 * Keeps one reusable leaf frame per thread in lF$, which stays off the linked frame stack until it
 * is activated. getLeafFrame hands that frame out for a new function index. If the previous leaf
 * is still marked in use (cIL$), it is first activated and pushed onto thread.f$ rather than
 * overwritten. Activation links the frame on top, records depth and allocation stats through
 * StatType and detaches it from lF$. An inactive leaf pops by clearing its locals and the cIL$
 * flag; an active one pops through ContextFrame.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.stacktrace.StatType;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.GP;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;
import com.welbezo.bugtale.agent.instrument.ValueType;

public class LeafFrame extends ContextFrame {

	public static final ValueType INT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2",
			"I", null, null, "i", 21, -1, true);
	public static final ValueType OBJECT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2",
			"Ljava/lang/Object;", null, null, "o", 25, -1, true);
	public static final ValueType LONG_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2",
			"J", null, null, "l", 22, -1, true);
	public static final ValueType FLOAT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2",
			"F", null, null, "f", 23, -1, true);
	public static final ValueType DOUBLE_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LF2",
			"D", null, null, "d", 24, -1, true);
	
	private boolean active;

	@Override
	protected final FrameType getFrameType() {
		return FrameType.LEAFFRAME;
	}

	public static LeafFrame getAndStartLeafFrame(int functionIndex) {
		LeafFrame frame = getLeafFrame(functionIndex);
		frame.setHitless();
		return frame;
	}

	public static LeafFrame getLeafFrame(int functionIndex) {
		Thread thread = Thread.currentThread();
		if (thread.cIL$) {
			LeafFrame leafFrame = (LeafFrame) thread.lF$;
			leafFrame.activate(thread);
		}
		// lF$ is null on first use and right after activate detached the previous leaf, so a fresh
		// pooled frame is taken.
		if (thread.lF$ == null) {
			thread.lF$ = ThreadFrameAllocator.getLeafFrame();
		}
		thread.cIL$ = true;

		LeafFrame leafFrame = (LeafFrame) thread.lF$;
		leafFrame.functionIndex = functionIndex;
		// A handed-out frame starts inactive and is not linked into thread.f$ until activate runs.
		leafFrame.active = false;

		return leafFrame;
	}

	public static void popLeafFrame(Thread thread, ThreadFrameAllocator allocator) {
		LeafFrame leafFrame = (LeafFrame) thread.lF$;
		if (leafFrame == null) {
			return;
		}

		leafFrame.popFrame(false, thread, allocator);
	}

	/**
	 * Activates the pending leaf so that it joins the frame stack; when cIL$ is false this does
	 * nothing.
	 */
	public static void releaseLeafFrame(Thread thread) {
		if (thread.cIL$) {
			LeafFrame leafFrame = (LeafFrame) thread.lF$;
			leafFrame.activate(thread);
		}
	}

	@Override
	protected final AbstractFrame popFrame(boolean exception, Thread thread, ThreadFrameAllocator allocator) {
		// An active leaf pops like any context frame. An inactive one was never linked, so only
		// its locals and cIL$ are cleared and null is returned, which leaves lF$ in place for
		// reuse.
		if (this.active) {
			this.resetLocals();
			return super.popFrame(exception, thread, allocator);
		}
		resetLocals();
		thread.cIL$ = false;
		return null;
	}

	@Override
	public void popUntilThis() {
		// An inactive leaf is not on the frame stack, so there is nothing to pop down to.
		if (this.active) {
			super.popUntilThis();
		}
	}

	private void activate(Thread thread) {
		this.next = (AbstractFrame) thread.f$;
		thread.f$ = this;
		thread.fLen$++;
		// Same depth rule as a normal push: one more than the current top, or 1 on an empty stack.
		this.stackDepth = this.next == null ? 1 : ((AbstractFrame) this.next).stackDepth + 1;
		this.active = true;
		
		ThreadFrameAllocator allocator = GP.getAllocator(thread);
		StatType.handleStats(StatType.STACK_DEPTH, allocator, stackDepth);
		StatType.handleStats(StatType.ALLOCATED_FRAMES, allocator);

		// Detaching means the next getLeafFrame takes a new frame instead of reusing one that is
		// now on the stack.
		thread.lF$ = null;
		thread.cIL$ = false;
	}

	@Override
	public Object releaseFrame(Object thrrr) {
		// An inactive leaf was never linked, so its next is pointed at the thread's current top
		// before ContextFrame's release runs.
		if (!this.active) {
			this.next = (AbstractFrame) Thread.currentThread().f$;
		}
		return super.releaseFrame(thrrr);
	}
}
