/*
 * Records log calls per thread into a ring buffer held in fields of the Thread object, and later
 * replays them into caller-supplied arrays. l stores a byte tag in crpi$ and twelve object
 * arguments through InsnHelper.storeSlotRef at index crbi$, then moves crbi$ forward modulo the
 * buffer length. r walks every slot, restores the arguments with InsnHelper.restoreSlot and passes
 * them to the adapter picked by the tag, folding the per-slot results into one Status code. ts and
 * te bracket a span through ThreadTracker, and te also empties the buffer through clr when DH.ePTL
 * is true.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.Adapters;
import com.welbezo.bugtale.agent.instrument.InsnHelper;
import com.welbezo.bugtale.agent.instrument.Log4j1Adapter;
import com.welbezo.bugtale.agent.instrument.Log4j2Adapter;
import com.welbezo.bugtale.agent.instrument.LocalSlots;
import com.welbezo.bugtale.agent.instrument.LogbackAdapter;
import com.welbezo.bugtale.agent.instrument.RecordStore;
import com.welbezo.bugtale.agent.instrument.Status;
import com.welbezo.bugtale.agent.instrument.ThreadTracker;
import com.welbezo.bugtale.agent.instrument.Toggle;
import com.welbezo.bugtale.agent.instrument.ValueReporter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class CH {

  /**
   * Set in the static block to the JVM internal form of this class. Together with the name and
   * descriptor constants below, it names l and te as bytecode call targets.
   */
  public static final String INTERNAL_NAME;
  public static final String TRANS_END_METHOD_NAME = "te";
  public static final String TRANS_END_METHOD_DESC = "()V";
  public static final String L_METHOD_NAME = "l";
  /**
   * Built in the static block as "(IB" followed by twelve "Ljava/lang/Object;" and ")V". This
   * matches the int, byte and twelve Object parameters of l, so changing l or MAX_MSG_ARGS means
   * changing the other too.
   */
  public static final String L_METHOD_DESC;
  /**
   * When requestId has this value, l returns before it touches the thread, so no id, buffer or
   * sequence change happens.
   */
  public static final int INVALID_MESSAGE_COUNT = -1;
  /**
   * Sizes both the outer crb$ array and the descriptor. It has to equal the twelve parameters of l
   * and the twelve store and restore calls.
   */
  private static final int MAX_MSG_ARGS = 12;

  static {
    INTERNAL_NAME = Type.getInternalName(CH.class);
    // MAX_MSG_ARGS is a compile-time constant, so buildObjectArgsDesc sees its value here even
    // though it is called from the static block.
    L_METHOD_DESC = "(IB" + buildObjectArgsDesc() + ")V";
  }

  /**
   * Stores the tag and the twelve arguments in the current thread's ring buffer.
   * The first argument is also the capacity used when the buffer is created.
   */
  public static void l(int requestId, byte methodCode, Object a00, Object a01, Object a02, Object a03, Object a04, Object a05, Object a06, Object a07, Object a08, Object a09, Object a10, Object a11) {
    if (requestId == INVALID_MESSAGE_COUNT) {
      return;
    }

    Thread currentThread = Thread.currentThread();

    // The id is assigned lazily, on the first call from each thread.
    if (!ThreadTracker.isAssigned(currentThread)) {
      ThreadTracker.assignId(currentThread);
    }

    // Ensure thread buffers are initialized
    if (!InsnHelper.hasTag(currentThread)) {
      // The capacity comes from requestId on the first call only. Later calls keep that length,
      // and the wrap uses crpi$.length. For example, a first value of 4 gives writes to slots 0,
      // 1, 2, 3, 0, and so on.
      currentThread.crbi$ = 0;
      currentThread.crpi$ = new byte[requestId];
    }

    // With DH.ePTL on, threads whose crti$ is still -1 are flagged in ctl$ and not recorded
    boolean isOwner = !DH.ePTL;

    if (!isOwner) {
      // ctl$ is recomputed on each call. r reads it to return STAGE_SIX, and clr resets it.
      currentThread.ctl$ = (currentThread.crti$ == -1L);
      isOwner = !currentThread.ctl$;
    }

    if (!isOwner) {
      return;
    }

    // The index is read once, so the tag and all twelve arguments land in the same slot. crbi$
    // only moves after the stores.
    int writeIdx = currentThread.crbi$;

    // Write tag to buffer
    currentThread.crpi$[writeIdx] = methodCode;

    // Ensure argument buffers are initialized
    if (currentThread.crb$ == null) {
      // The outer array has one entry per argument position. Its inner arrays start as null.
      currentThread.crb$ = new Object[MAX_MSG_ARGS][];
    }

    // Cache all arguments
    InsnHelper.storeSlotRef(currentThread, a00, 0, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a01, 1, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a02, 2, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a03, 3, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a04, 4, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a05, 5, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a06, 6, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a07, 7, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a08, 8, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a09, 9, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a10, 10, writeIdx, requestId);
    InsnHelper.storeSlotRef(currentThread, a11, 11, writeIdx, requestId);

    // The sequence advances only for calls that were actually recorded, after every store has been
    // made.
    ThreadTracker.incrementSeq(currentThread);
    // Advance write index (circular)
    currentThread.crbi$ = (currentThread.crbi$ + 1) % currentThread.crpi$.length;
  }

  /**
   * Assigns an id if the thread has none, as l does, but creates no buffer.
   */
  public static void ts() {
    Thread current = Thread.currentThread();

    if (!ThreadTracker.isAssigned(current)) {
      ThreadTracker.assignId(current);
    }

    ThreadTracker.markStart(current);
  }

  /**
   * The buffer is cleared before the mark is dropped. Without DH.ePTL, entries stay until they are
   * overwritten.
   */
  public static void te() {
    if (DH.ePTL) {
      clr();
    }
    ThreadTracker.clearMark(Thread.currentThread());
  }

  /**
   * Replays the current thread's buffered entries into the given arrays.
   */
  public static int r(long[] timestamps, int[] levels, String[] messages, String[] extras) {
    Thread currentThread = Thread.currentThread();

    // Nothing is allocated, and no arrays are written, when the thread has no buffer.
    if (!InsnHelper.hasTag(currentThread)) {
      return Status.MISSING;
    }

    // Every slot that ends with a result other than RECORDED is written through this store with a
    // zero timestamp, zero level and null strings.
    RecordStore store = new RecordStore(timestamps, levels, messages, extras);
    int replaySlot = 0;
    int bufferSize = currentThread.crpi$.length;
    try {
      // Each adapter starts null and is created on first need, so each one is built at most once
      // per call.
      Adapters adapters = new Adapters();
      LocalSlots locals = new LocalSlots();
      Toggle toggle = new Toggle();

      boolean hadStage3 = false;
      boolean hadRecorded = false;

      // Slots are replayed from 0 to the end, not from crbi$. After a wrap, the order is slot
      // order: with capacity 4 and five writes, slot 0 holds the fifth entry.
      for (replaySlot = 0; replaySlot < bufferSize; replaySlot++) {
        ValueReporter backend;
        int result;
        try {
          // Pick the reporter for this slot's tag, creating it on first use
          switch (currentThread.crpi$[replaySlot]) {
            case 6:
              if (adapters.primary == null) { adapters.primary = Log4j2Adapter.create(); }
              backend = adapters.primary;
              break;

            case 7:
              if (adapters.secondary == null) { adapters.secondary = Log4j1Adapter.create(); }
              backend = adapters.secondary;
              break;

            case 8:
              if (adapters.tertiary == null) { adapters.tertiary = LogbackAdapter.create(); }
              backend = adapters.tertiary;
              break;

            default:
              backend = null;
          }

          if (backend == null) {
            result = Status.STAGE_FOUR;
          } else {
            // Loading may set the toggle; the slot is then not passed to the reporter
            toggle.enabled = false;
            InsnHelper.restoreSlot(currentThread, 0, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 1, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 2, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 3, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 4, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 5, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 6, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 7, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 8, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 9, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 10, locals, replaySlot, toggle);
            InsnHelper.restoreSlot(currentThread, 11, locals, replaySlot, toggle);
            result = toggle.enabled
                ? Status.STAGE_THREE
                : backend.collect(replaySlot, locals, store);
          }
        } finally {
          // Runs even when a restore or collect throws, before the exception reaches the outer
          // catch.
          locals.reset();
        }
        if (result == Status.RECORDED) {
          hadRecorded = true;
        } else {
          if (result == Status.STAGE_THREE) {
            hadStage3 = true;
          }
          store.store(replaySlot, 0L, 0, null, null);
        }
      }

      // Any RECORDED slot makes the whole call RECORDED. Otherwise STAGE_THREE outranks STAGE_SIX.
      // If neither applies, RECORDED is still returned, for example when every slot gave
      // STAGE_FOUR and ctl$ is false.
      if (!hadRecorded) {
        if (hadStage3) { return Status.STAGE_THREE; }
        if (currentThread.ctl$) { return Status.STAGE_SIX; }
      }

      return Status.RECORDED;
    } catch (Throwable t) {
      try {
        LoggerUtil.logToService(new StringBuilder("Cerebro-R: ")
            .append(t.getClass().getSimpleName())
            .append(": ")
            .append(t.getMessage())
            .toString());
      } catch (Throwable ignored) {
      }
      return Status.STAGE_FIVE;
    }
  }

  public static void clr() {
    Thread currentThread = Thread.currentThread();

    if (!InsnHelper.hasTag(currentThread)) {
      return;
    }

    byte[] tags = currentThread.crpi$;
    // Clearing runs from slot 0 and stops at the first zero tag.
    for (int i = 0; i < tags.length && tags[i] != 0; i++) {
      tags[i] = 0;
    }
    // Resets the index so the next call to l writes slot 0.
    currentThread.crbi$ = 0;

    // Each argument reference is set to null, while the arrays themselves are kept for the next
    // writes.
    Object[][] argSlots = currentThread.crb$;
    if (argSlots != null) {
      for (int i = 0; i < argSlots.length; i++) {
        Object[] slot;
        if (argSlots != null && (slot = argSlots[i]) != null) {
          for (int j = 0; j < slot.length; j++) {
            slot[j] = null;
          }
        }
      }
    }

    currentThread.ctl$ = false;
  }

  /**
   * Returns "Ljava/lang/Object;" repeated MAX_MSG_ARGS times, which is twelve copies.
   */
  private static String buildObjectArgsDesc() {
    StringBuilder descBuilder = new StringBuilder();
    for (int i = 0; i < MAX_MSG_ARGS; i++) {
      descBuilder.append("Ljava/lang/Object;");
    }
    return descBuilder.toString();
  }
}
