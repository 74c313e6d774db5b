/*
 * Manages each thread's int stack of two-int entries and six context slots, each tied to the stack
 * position where it was set. The push methods write an entry at iSP$ and differ only in whether
 * they first allocate the array on first use and whether they double it when full. The u-methods
 * record a context id in an empty slot and remember iSP$ at that moment. The p-methods and popTo
 * move iSP$ back and clear slots recorded at the positions they drop. tcos$ counts the set slots:
 * CH.ts() is called when it rises from zero and CH.te() when it falls back to zero.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.core.bridge.CH;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.instrument.Strength;
import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;

import java.util.Arrays;

/**
 * Per-thread int stack of (frame id, instruction index) entries, plus tracking of the thread's context ids.
 */
public class LTF {

	/**
	 * Offsets from the stack pointer iSP$ just after a push: the frame id sits at iSP$-2 and the
	 * instruction index at iSP$-1, two ints per entry.
	 */
	public static final int FRAME_ID_OFFSET = -2;
	public static final int INSTRUCTION_INDEX_OFFSET = -1;
	public static final int SIZE_OF_ENTRY = 2;
	
	public static final ValueType INT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LTF",
			"I", "aI", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i", 21, Integer.MAX_VALUE);
	public static final ValueType OBJECT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LTF",
			"Ljava/lang/Object;", "aO", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;", "o", 25, Integer.MAX_VALUE);
	public static final ValueType LONG_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LTF",
			"J", "aL", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;", "l", 22, Integer.MAX_VALUE);
	public static final ValueType FLOAT_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LTF",
			"F", "aF", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;", "f", 23, Integer.MAX_VALUE);
	public static final ValueType DOUBLE_TYPE = new ValueType("com/welbezo/bugtale/agent/a/tvm/f/v2/LTF",
			"D", "aD", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;", "d", 24, Integer.MAX_VALUE);
	
	/**
	 * JVM method descriptors matching the u-methods, which take a long id, and the p-methods,
	 * which take an int offset, both returning void.
	 */
	public static final String UPDATE_CTX_DESC = "(J)V";
	public static final String POP_ME_DESC = "(I)V";
	
	private static TakipiAgentLogger logger = new TakipiAgentLogger(); 
	
	/**
	 * Builds a method name from a strength, for example "uctx" for STRONG, and getPopMethodName
	 * gives "pctx" for the same strength, so these names must match the methods below.
	 */
	public static String getCtxUpdateMethodName(int strength) {
		return 'u' + contextFieldSuffix(strength);
	}
	
	public static String getPopMethodName(int strength) {
		return 'p' + contextFieldSuffix(strength);
	}
	
	/**
	 * Pushes an entry onto the thread's int stack: the given value in the frame id slot and a zero instruction index.
	 * 
	 * @param size
	 *            The value stored in the entry's frame id slot
	 * @return The index of the entry's instruction index slot
	 */
	public static int pushSlot(int size) {
		// Does no null or bounds check: the thread's array must already exist and have room for
		// two more ints past iSP$.
		Thread thread = Thread.currentThread();
		int i = thread.iSP$;
		int[] iS$ = thread.iS$;
		thread.iSP$ += 2;
		iS$[i++] = size;
		iS$[i] = 0;
		return i;
	}

	public static int pushSlotGrowing(int size) {
		Thread thread = Thread.currentThread();

		// Grows when the instruction index slot iSP$+1 would fall past the end. With length 1024,
		// iSP$ 1022 still fits, while 1023 triggers one doubling to 2048, which is enough for the
		// two ints.
		if (thread.iSP$ + 2 - 1 >= thread.iS$.length) {
			growStack(thread);
		}

		int i = thread.iSP$;
		int[] iS$ = thread.iS$;
		thread.iSP$ += 2;
		iS$[i++] = size;
		iS$[i] = 0;
		return i;
	}

	public static int pushSlotAllocating(int size) {
		Thread thread = Thread.currentThread();

		// Stack not yet allocated for this thread
		if (thread.iS$ == null) {
			// A zero TT.c.iSS falls back to 1024 with a warning, which happens only while the
			// thread has no array yet. This variant never grows, so later pushes must stay within
			// the array.
			int arraySize = (TT.c.iSS == 0) ? 1024 : TT.c.iSS;
			if (TT.c.iSS == 0)
				LoggerUtil.warn("InitialStackSize configuration parameter value is zero. Using default value: 1024");
			thread.iS$ = new int[arraySize];
		}

		int i = thread.iSP$;
		int[] iS$ = thread.iS$;
		thread.iSP$ += 2;
		iS$[i++] = size;
		iS$[i] = 0;
		return i;
	}

	public static int pushSlotAllocatingGrowing(int size) {
		Thread thread = Thread.currentThread();

		// Stack not yet allocated for this thread
		if (thread.iS$ == null) {
			// Allocates as pushSlotAllocating does, then applies the same growth check as
			// pushSlotGrowing.
			int arraySize = (TT.c.iSS == 0) ? 1024 : TT.c.iSS;
			if (TT.c.iSS == 0)
				LoggerUtil.warn("InitialStackSize configuration parameter value is zero. Using default value: 1024");
			thread.iS$ = new int[arraySize];
		}

		if (thread.iSP$ + 2 - 1 >= thread.iS$.length) {
			growStack(thread);
		}

		int i = thread.iSP$;
		int[] iS$ = thread.iS$;
		thread.iSP$ += 2;
		iS$[i++] = size;
		iS$[i] = 0;
		return i;
	}

	public static int[] getIntStack() {
		return Thread.currentThread().iS$;
	}
	
	public static int getStackPointer() {
		// Index of the top entry's instruction index slot, which equals what the latest push
		// returned; with iSP$ at 12 it returns 11.
		return Thread.currentThread().iSP$ - 1;
	}

	public static void popTo(int i) {
		Thread s = Thread.currentThread();
		// Keeps the entry whose instruction index is at i and drops everything above it. popTo(11)
		// sets iSP$ to 12 and i to 10, the entry's frame id slot. Slots recorded at 10 or below
		// survive, and any recorded above are cleared, each one decrementing tcos$.
		s.iSP$ = i - INSTRUCTION_INDEX_OFFSET;
		i = s.iSP$ - 2;

		// With no slot set there is nothing to clear, and returning here also keeps CH.te() from
		// being called again.
		if (s.tcos$ == 0) {
			return;
		}
		if (s.pctxfi$ > i) {
			s.pctxfi$ = -1;
			s.pctx$ = 0;
			s.tcos$--;
		}
		if (s.ctxfi$ > i) {
			s.ctxfi$ = -1;
			s.ctx$ = 0;
			s.tcos$--;
		}
		if (s.pwctxfi$ > i) {
			s.pwctxfi$ = -1;
			s.pwctx$ = 0;
			s.tcos$--;
		}
		if (s.wctxfi$ > i) {
			s.wctxfi$ = -1;
			s.wctx$ = 0;
			s.tcos$--;
		}
		if (s.dctxfi$ > i) {
			s.dctxfi$ = -1;
			s.dctx$ = 0;
			s.tcos$--;
		}
		if (s.dwctxfi$ > i) {
			s.dwctxfi$ = -1;
			s.dwctx$ = 0;
			s.tcos$--;
		}
		// Reached with tcos$ nonzero, so CH.te() runs only when this call cleared the last set
		// slot.
		if (s.tcos$ == 0) {
			CH.te();
		}
	}

	private static String contextFieldSuffix(int strength) {
		// NONE maps to "nonctx", whose update and pop methods change no state.
		switch (Strength.fromValue(strength)) {
			case STRONG_AND_PRIORITIZED:
				return "pctx";
			case STRONG:
				return "ctx";
			case WEAK_AND_PRIORITIZED:
				return "pwctx";
			case WEAK:
				return "wctx";
			case STRONG_AND_DEPRIORITIZED:
				return "dctx";
			case WEAK_AND_DEPRIORITIZED:
				return "dwctx";
			case NONE:
				return "nonctx";
		}
		return "nonctx";
	}

	public static void unonctx(long id) {
	}

	/**
	 * Only the first id sticks: while pctx$ is nonzero, later calls are ignored. The slot stores
	 * iSP$ as it is at this call, and CH.ts() runs when this is the first slot set. uctx, upwctx,
	 * uwctx, udctx and udwctx follow the same steps on their own fields.
	 */
	public static void upctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.pctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.pctx$ = id;
		thread.pctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void uctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.ctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.ctx$ = id;
		thread.ctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void upwctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.pwctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.pwctx$ = id;
		thread.pwctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void uwctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.wctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.wctx$ = id;
		thread.wctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void udctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.dctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.dctx$ = id;
		thread.dctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void udwctx(long id) {
		Thread thread = Thread.currentThread();
		if (thread.dwctx$ != 0) {
			return;
		}
		if (thread.tcos$ == 0) {
			CH.ts();
		}
		thread.dwctx$ = id;
		thread.dwctxfi$ = thread.iSP$;
		++thread.tcos$;
	}

	public static void pnonctx(int offset) {
	}

	public static void ppctx(int offset) {
		Thread thread = Thread.currentThread();
		// offset is the index a push returned, so iSP$ goes back to that entry's frame id slot,
		// removing the entry. For example, a slot is set while iSP$ is 10 and pushSlot then
		// returns 11; ppctx(11) restores iSP$ to 10, which matches pctxfi$, so the slot is
		// cleared. The other p-methods differ only in their fields.
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		// Only a slot recorded exactly at the restored position is cleared, but the stack pointer
		// has already moved back either way.
		if (thread.pctxfi$ != thread.iSP$) {
			return;
		}
		thread.pctx$ = 0;
		thread.pctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	public static void pctx(int offset) {
		Thread thread = Thread.currentThread();
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		if (thread.ctxfi$ != thread.iSP$) {
			return;
		}
		thread.ctx$ = 0;
		thread.ctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	public static void ppwctx(int offset) {
		Thread thread = Thread.currentThread();
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		if (thread.pwctxfi$ != thread.iSP$) {
			return;
		}
		thread.pwctx$ = 0;
		thread.pwctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	public static void pwctx(int offset) {
		Thread thread = Thread.currentThread();
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		if (thread.wctxfi$ != thread.iSP$) {
			return;
		}
		thread.wctx$ = 0;
		thread.wctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	public static void pdctx(int offset) {
		Thread thread = Thread.currentThread();
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		if (thread.dctxfi$ != thread.iSP$) {
			return;
		}
		thread.dctx$ = 0;
		thread.dctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	public static void pdwctx(int offset) {
		Thread thread = Thread.currentThread();
		thread.iSP$ = offset - INSTRUCTION_INDEX_OFFSET - 2;
		if (thread.dwctxfi$ != thread.iSP$) {
			return;
		}
		thread.dwctx$ = 0;
		thread.dwctxfi$ = -1;
		--thread.tcos$;
		if (thread.tcos$ == 0) {
			CH.te();
		}
	}

	private static void growStack(Thread thread) {
		// Doubles the array, keeping the existing entries, and logs the thread name and new size;
		// only the two Growing push variants call this.
		int newSize = thread.iS$.length << 1;
		thread.iS$ = Arrays.copyOf(thread.iS$, newSize);
		TakipiAgentLogger.diagLog(new StringBuilder("LTF: reallocating stack for Thread \"")
				.append(thread.getName()).append("\" to size ").append(newSize).toString());
	}
}
