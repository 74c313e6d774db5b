/*
 * Concrete stack frame pushed by nFF at "new frame" points and removed either by popFrame, which
 * runs leave or unwind callbacks, or by r, which does not. Each frame owns three things: a chain
 * of pooled local blocks headed by h, an optional pooled set of instrumenters iO, and a state int.
 * The state holds at most one of six context-strength bits plus a hitless bit. When nFF installs
 * ctx into one of the thread's six context fields, it sets the matching bit, and popFrame uses
 * that bit to zero the same field. fTC rebuilds all six fields and bits from the frames on the
 * stack.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.core.bridge.CH;
import com.welbezo.bugtale.agent.stacktrace.StatType;
import com.welbezo.bugtale.agent.stacktrace.FrameStats;
import com.welbezo.bugtale.agent.config.BannedStackTable;
import com.welbezo.bugtale.agent.config.FFLOrigin;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.GP;
import com.welbezo.bugtale.agent.instrument.ProbeCodegen;
import com.welbezo.bugtale.agent.instrument.Strength;
import com.welbezo.bugtale.agent.instrument.ThreadFrameAllocator;
import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public class F extends AF {
	/**
	 * Function index given to nFF; when frame stats are on, it is also counted there.
	 */
	public int fI;
	/**
	 * Head of this frame's locals chain. The newest block is first, and reset walks the whole
	 * chain to return every block to the pool.
	 */
	public L h;
	public int iI;

	public static final ValueType INT_TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "I", "aI",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i", Opcodes.ILOAD, -1);

	public static final ValueType OBJECT_TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "Ljava/lang/Object;", "aO",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;", "o", Opcodes.ALOAD, -1);

	public static final ValueType LONG_TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "J", "aL",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;", "l", Opcodes.LLOAD, -1);

	public static final ValueType FLOAT_TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "F", "aF",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;", "f", Opcodes.FLOAD, -1);

	public static final ValueType DOUBLE_TYPE =
		new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "D", "aD",
			"()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;", "d", Opcodes.DLOAD, -1);

	// Reusable objects
	public IO iO;

	// State flags.
	private int state;

	/**
	 * Strength value given at push. fTC uses priority minus one as an array index, so it must lie
	 * between 1 and the number of Strength values minus one.
	 */
	private int priority;

	/**
	 * Context value written into a thread field when this frame's priority wins; nFF installs
	 * nothing when it is zero.
	 */
	public long ctx;

	/**
	 * A fresh frame starts at depth 1 with no state bits; nFF overwrites the depth from the frame
	 * below it.
	 */
	public F() {
		stackDepth = 1;
		state = 0;
	}

	/**
	 * Takes a pooled int block and puts it at the head of h, so the frame's reset returns it when
	 * the frame goes. The other a* methods do the same for their types.
	 */
	public IL aI() {
		IL il = ThreadFrameAllocator.getIntLocals();
		pushLocals(il);
		return il;
	}

	public FL aF() {
		FL fl = ThreadFrameAllocator.getFloatLocals();
		pushLocals(fl);
		return fl;
	}

	public LL aL() {
		LL ll = ThreadFrameAllocator.getLongLocals();
		pushLocals(ll);
		return ll;
	}

	public DL aD() {
		DL dl = ThreadFrameAllocator.getDoubleLocals();
		pushLocals(dl);
		return dl;
	}

	public OL aO() {
		OL ol = ThreadFrameAllocator.getObjectLocals();
		pushLocals(ol);
		return ol;
	}

	@Override
	protected AT getFrameType() {
		return AT.FRAME;
	}

	private FON pushLocals(FON fon) {
		fon.n = h;
		h = (L)fon;
		return fon;
	}

	/**
	 * The next link is read before reset is called, so the walk does not depend on what reset does
	 * to the block's n field.
	 */
	private void reset(ThreadFrameAllocator allocator) {
		L curLocals = h;
		while (curLocals != null) {
			L nextLocals = (L)curLocals.n;
			curLocals.reset(allocator);

			curLocals = nextLocals;
		}
		this.h = null;
	}

	@Override
	protected AF popFrame(boolean isLeaveMethod, Thread thread, ThreadFrameAllocator allocator) {
		if (thread.f$ == null) {
			return null;
		} else if (thread.f$ != this) {
			pTM();
			thread.hCS$ = false;
			thread.cSR$ = 0;
			if (thread.f$ == null) {
				return null;
			}
		}

		// nFF sets at most one strength bit, so this chain zeroes only the single thread context
		// field that this frame installed.
		if (isStrongPrioritized()) {
			thread.pctx$ = 0;
			clearStrongPrioritized();
		} else if (isStrong()) {
			thread.ctx$ = 0;
			clearStrong();
		} else if (isWeakPrioritized()) {
			thread.pwctx$ = 0;
			clearWeakPrioritized();
		} else if (isWeak()) {
			thread.wctx$ = 0;
			clearWeak();
		} else if (isStrongDeprioritized()) {
			thread.dctx$ = 0;
			clearStrongDeprioritized();
		} else if (isWeakDeprioritized()) {
			thread.dwctx$ = 0;
			clearWeakDeprioritized();
		}

		// With no context left on the thread, reset the hook.
		if (!ProbeCodegen.hasContext(thread)) {
			CH.te();
		}

		// Clear the hitless flag
		clearHitless();
		// Clean object references
		reset(allocator);

		// Call method leave function of instrumented objects that are used in
		// the frame
		if (iO != null) {
			if (isLeaveMethod) {
				iO.methodLeave(this);
			} else {
				iO.methodUnwind(this);
			}
		}

		// Update stats: one less element on the stack
		StatType.handleStats(StatType.STACK_DEPTH, allocator, stackDepth - 1);

		// The next frame is read before the pool takes this frame back. fLen$ drops by one to
		// match the increment made in nFF.
		AF next = (AF)this.n;
		thread.f$ = this.n;
		thread.fLen$--;
		allocator.release(getFrameType(), this);
		resetLocals();

		// Update stats: one less frame
		StatType.handleStats(StatType.RELEASED_FRAMES, allocator);
		return next;
	}

	/**
	 * When iEU$ is set and tPP$ is not, it resets the thread's flags with cSR$ 1, the same way nFF
	 * does. It then releases any leaf frame and returns, boxed, the id of the most recently pushed
	 * frame.
	 */
	public static Object gCF() {
		Thread t = Thread.currentThread();
		if (t.iEU$ && !t.tPP$) {
			com.welbezo.bugtale.agent.config.CH.rP(t);
			t.hCS$ = true;
			t.cSR$ = 1;
			t.iEU$ = false;
			t.pTF$ = null;
		}

		// Release any leaf frame.
		LF.rLF(t);

		// nFF assigns fID$ and then increments it, so this is the last id handed out. After ids 0
		// to 4, fID$ is 5 and 4 is returned.
		return t.fID$ - 1;
	}

	/**
	 * Same as nFF, but it marks the frame hitless; popFrame clears that bit again.
	 */
	public static F nFHF(int functionIndex, long ctx, int priority) {
		F f = nFF(functionIndex, ctx, priority);
		f.setHitless();
		return f;
	}

	/*
	 *  Called at "new frame" points.
	 */
	public static F nFF(int functionIndex, long ctx, int priority) {
		Thread t = Thread.currentThread();

		// Same reset as in gCF, except that tPP$ is not checked and cSR$ becomes 2.
		if (t.iEU$) {
			com.welbezo.bugtale.agent.config.CH.rP(t);
			t.hCS$ = true;
			t.cSR$ = 2;
			t.iEU$ = false;
			t.pTF$ = null;
		}

		LF.rLF(t);

		F frame = ThreadFrameAllocator.getFrame();
		ThreadFrameAllocator allocator = GP.getAllocator(t);
		t.fLen$++;

		// Push: the new frame links to the old head and becomes the head. frameId comes from the
		// thread's counter, so ids increase toward the top, which pTM(long) relies on.
		frame.n = (AF)t.f$;
		t.f$ = frame;
		frame.fI = functionIndex;
		frame.frameId = t.fID$++;
		// Frames come back from the pool for reuse, so leftover index, state, priority and ctx are
		// overwritten here.
		frame.iI = 0;
		frame.state = 0;
		frame.priority = priority;
		frame.ctx = ctx;

		// fFTM acts as a bit mask, and the fixup runs when fLen$ has none of its bits set. For
		// example, with a mask of 1023 it runs at depths 1024, 2048 and so on.
		if ((t.fLen$ & TT.c.fFTM) == 0) {
			if (TT.c.vI) {
				LoggerUtil.info("nFF: Frame length reached threshold (" + TT.c.fFTM + ")");
			}
			fFL(FFLOrigin.F.ordinal(), t);
		}

		Strength strength = ProbeCodegen.getContextStrength(t);
		// Initialize the context based on the priority and whether current context is defined.
		if (strength.getValue() < priority && ctx != 0) {
			if (priority == Strength.STRONG_AND_PRIORITIZED.getValue()) {
				t.pctx$ = ctx;
				frame.setStrongPrioritized();
			} else if (priority == Strength.STRONG.getValue()) {
				t.ctx$ = ctx;
				frame.setStrong();
			} else if (priority == Strength.WEAK_AND_PRIORITIZED.getValue()) {
				t.pwctx$ = ctx;
				frame.setWeakPrioritized();
			} else if (priority == Strength.WEAK.getValue()) {
				t.wctx$ = ctx;
				frame.setWeak();
			} else if (priority == Strength.STRONG_AND_DEPRIORITIZED.getValue()) {
				t.dctx$ = ctx;
				frame.setStrongDeprioritized();
			} else if (priority == Strength.WEAK_AND_DEPRIORITIZED.getValue()) {
				t.dwctx$ = ctx;
				frame.setWeakDeprioritized();
			}
		}

		// The thread had no context before this frame.
		if (strength == Strength.NONE) {
			CH.ts();
		}

		// Depth is one more than the frame below, or 1 at the bottom. popFrame reports stackDepth
		// minus 1 once the frame is removed.
		frame.stackDepth = (frame.n == null ? 1 : ((AF)frame.n).stackDepth + 1);

		// Update stats: one more element on the stack
		StatType.handleStats(StatType.STACK_DEPTH, allocator, frame.stackDepth);
		// Update stats: one more frame
		StatType.handleStats(StatType.ALLOCATED_FRAMES, allocator);

		// Count the frame for its function index when frame stats are enabled.
		if (TT.c.lFS) {
			FrameStats.incrementFrameCount(functionIndex);
		}

		return frame;
	}

	/**
	 * A null instrumenter is ignored and only logged in debug mode. The IO set is fetched lazily
	 * with its count nIO set to 0, and attach runs only when addInstrumenter returns true.
	 */
	public void aI(I inst) {
		if (inst == null) {
			if (TT.c.dbgM) {
				LoggerUtil.debug("aI: InstObject should not be null");
			}
			return;
		}
		if (iO == null) {
			iO = ThreadFrameAllocator.getInstObjects();
			iO.nIO = 0;
		}
		if (!iO.addInstrumenter(inst)) {
			return;
		}
		inst.attach(this);
	}

	/**
	 * Unlinks this frame without strength or leave handling. A null root means this frame is the
	 * thread's top, and the head moves down. Otherwise root's link is pointed past this frame. The
	 * iO set goes back to the pool instead of getting methodLeave.
	 */
	public Object r(Object rootPointer) {
		F root = (F)rootPointer;

		Thread t = Thread.currentThread();
		if (root == null) {
			t.f$ = this.n;
		} else {
			root.n = this.n;
		}
		t.fLen$--;
		ThreadFrameAllocator allocator = GP.getAllocator(t);
		reset(allocator);

		// Release instrumented objects reference before releasing
		// the frame back to the pool
		if (iO != null) {
			allocator.release(AT.INST_OBJECTS, iO);
			iO = null;
		}

		resetLocals();
		AF next = (AF)this.n;
		// The link is cleared so the pooled frame holds no reference into the live chain.
		this.n = null;
		allocator.release(getFrameType(), this);
		// Update stats: one less frame
		StatType.handleStats(StatType.RELEASED_FRAMES, allocator);

		return next;
	}

	/**
	 * Resets the thread contexts and restores each of them from the frames on the thread's stack.
	 */
	public static void fTC() {
		Thread thread = Thread.currentThread();
		thread.pctx$ = 0;
		thread.ctx$ = 0;
		thread.pwctx$ = 0;
		thread.wctx$ = 0;
		thread.dctx$ = 0;
		thread.dwctx$ = 0;

		final F[] strongestContext = new F[Strength.values().length - 1];
		// The walk goes from the top down and later writes overwrite earlier ones, so each
		// priority slot ends up holding the deepest F frame with that priority. Every F frame
		// loses its strength bits on the way.
		for (AF frame = (AF)thread.f$; frame != null; frame = (AF)frame.n) {
			// Update the most prioritized strength if valid.
			if (frame instanceof F) {
				strongestContext[((F)frame).priority - 1] = (F)frame;
				// Clear all strength flags before adjusting the correct strength.
				((F)frame).clearStrengthFlags();
			}
		}

		// Restore the strongest context.
		F f = strongestContext[Strength.STRONG_AND_PRIORITIZED.getValue() - 1];
		if (f != null) {
			f.setStrongPrioritized();
			thread.pctx$ = f.ctx;
		}

		f = strongestContext[Strength.STRONG.getValue() - 1];
		if (f != null) {
			f.setStrong();
			thread.ctx$ = f.ctx;
		}

		f = strongestContext[Strength.WEAK_AND_PRIORITIZED.getValue() - 1];
		if (f != null) {
			f.setWeakPrioritized();
			thread.pwctx$ = f.ctx;
		}

		f = strongestContext[Strength.WEAK.getValue() - 1];
		if (f != null) {
			f.setWeak();
			thread.wctx$ = f.ctx;
		}

		f = strongestContext[Strength.STRONG_AND_DEPRIORITIZED.getValue() - 1];
		if (f != null) {
			f.setStrongDeprioritized();
			thread.dctx$ = f.ctx;
		}

		f = strongestContext[Strength.WEAK_AND_DEPRIORITIZED.getValue() - 1];
		if (f != null) {
			f.setWeakDeprioritized();
			thread.dwctx$ = f.ctx;
		}
	}

	public void mE() {
		if (iO == null) {
			return;
		}
		iO.methodEnter();
	}

	private boolean isWeak() {
		return hasState(FRAME_STATE_WEAK);
	}

	private void clearWeak() {
		clearState(FRAME_STATE_WEAK);
	}

	private void setWeak() {
		setState(FRAME_STATE_WEAK);
	}

	private boolean isStrong() {
		return hasState(FRAME_STATE_STRONG);
	}

	private void clearStrong() {
		clearState(FRAME_STATE_STRONG);
	}

	private void setStrong() {
		setState(FRAME_STATE_STRONG);
	}

	private boolean isStrongPrioritized() {
		return hasState(FRAME_STATE_STRONG_PRIORITIZED);
	}

	private void clearStrongPrioritized() {
		clearState(FRAME_STATE_STRONG_PRIORITIZED);
	}

	private void setStrongPrioritized() {
		setState(FRAME_STATE_STRONG_PRIORITIZED);
	}

	private boolean isWeakPrioritized() {
		return hasState(FRAME_STATE_WEAK_PRIORITIZED);
	}

	private void clearWeakPrioritized() {
		clearState(FRAME_STATE_WEAK_PRIORITIZED);
	}

	private void setWeakPrioritized() {
		setState(FRAME_STATE_WEAK_PRIORITIZED);
	}

	private boolean isStrongDeprioritized() {
		return hasState(FRAME_STATE_STRONG_DEPRIORITIZED);
	}

	private void clearStrongDeprioritized() {
		clearState(FRAME_STATE_STRONG_DEPRIORITIZED);
	}

	private void setStrongDeprioritized() {
		setState(FRAME_STATE_STRONG_DEPRIORITIZED);
	}

	private boolean isWeakDeprioritized() {
		return hasState(FRAME_STATE_WEAK_DEPRIORITIZED);
	}

	private void clearWeakDeprioritized() {
		clearState(FRAME_STATE_WEAK_DEPRIORITIZED);
	}

	private void setWeakDeprioritized() {
		setState(FRAME_STATE_WEAK_DEPRIORITIZED);
	}

	public boolean isHitless() {
		return hasState(FRAME_STATE_HITLESS);
	}

	private void clearHitless() {
		clearState(FRAME_STATE_HITLESS);
	}

	protected final void setHitless() {
		setState(FRAME_STATE_HITLESS);
	}

	private void clearStrengthFlags() {
		// All six strength bits are cleared together; the hitless bit is left as it is.
		clearState(FRAME_STATE_STRONG
		    | FRAME_STATE_STRONG_PRIORITIZED | FRAME_STATE_STRONG_DEPRIORITIZED
		    | FRAME_STATE_WEAK | FRAME_STATE_WEAK_PRIORITIZED | FRAME_STATE_WEAK_DEPRIORITIZED);
	}

	private boolean hasState(int state) {
		if ((this.state & state) != 0) {
			return true;
		}
		return false;
	}

	private void clearState(int state) {
		this.state &= ~state;
	}

	private void setState(int state) {
		this.state |= state;
	}

	protected void resetLocals() {
	}

	public native static long gFI(int classIndex, String methodInfo);
	public native static void sCHIC(int classIndex, String methodInfo);
	public native static void rLT(int classIndex, int uniqueMethodIndex[], String locals[], int capture, int size);

	/**
	 * Unless dFfl is set, it hashes the thread's stack through tvmOperations and calls the native
	 * fFL2 only when BannedStackTable does not list that hash.
	 */
	public static void fFL(int frameFixupLocation, Thread thread) {
		if (!TT.c.dFfl) {
			long stackHash = TT.tvmOperations.hashStack(thread, 20);
			if (!BannedStackTable.isBanned(stackHash)) {
				fFL2(frameFixupLocation, stackHash);
			}
		}
	}

	public native static void fFL2(int frameFixupLocation, long stackHash);

	/**
	 * Releases frames one after another, starting at anchor: each r returns the frame below, and
	 * every frame is relinked against the same rootPointer until the chain ends.
	 */
	public static void rF(Object anchor, Object rootPointer) {
		F frame = (F)anchor;
		while (frame != null) {
			frame = (F)frame.r(rootPointer);
		}
	}

	/**
	 * Each state bit is a distinct power of two, so the strength bits and the hitless bit can
	 * share the one state int.
	 */
	private static final int FRAME_STATE_STRONG = 0x2;
	private static final int FRAME_STATE_STRONG_PRIORITIZED = 0x1;
	private static final int FRAME_STATE_STRONG_DEPRIORITIZED = 0x10;
	private static final int FRAME_STATE_WEAK = 0x8;
	private static final int FRAME_STATE_WEAK_PRIORITIZED = 0x4;
	private static final int FRAME_STATE_WEAK_DEPRIORITIZED = 0x20;
	private static final int FRAME_STATE_HITLESS = 0x40;
}
