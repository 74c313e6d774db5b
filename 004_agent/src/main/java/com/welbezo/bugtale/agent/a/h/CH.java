/*
 * Keeps a per-thread ring buffer in fields carried on the Thread object: crpi$ holds one message
 * type per slot, crb$ holds twelve argument rows, and crbi$ is the next slot to write. l records a
 * message into the current slot and advances; ts and te mark the start and end of a trace through
 * ThreadIdentity. readMessages replays every slot through a reader picked by message type to fill
 * caller-supplied arrays, and clr empties the buffer. Every method touches only the calling
 * thread's fields. The static constants give the internal name and descriptors of l and te.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.CallSiteReader;
import com.welbezo.bugtale.agent.instrument.CallSiteTable;
import com.welbezo.bugtale.agent.instrument.EmitStatus;
import com.welbezo.bugtale.agent.instrument.EnabledFlag;
import com.welbezo.bugtale.agent.instrument.InsnHelper;
import com.welbezo.bugtale.agent.instrument.Log4j1Accessor;
import com.welbezo.bugtale.agent.instrument.Log4j2Accessor;
import com.welbezo.bugtale.agent.instrument.LocalSlotTable;
import com.welbezo.bugtale.agent.instrument.LogbackAccessor;
import com.welbezo.bugtale.agent.instrument.ReaderSet;
import com.welbezo.bugtale.agent.instrument.ThreadIdentity;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class CH
{
    public static final String INTERNAL_NAME;
    public static final String TRANS_END_METHOD_NAME = "te";
    public static final String TRANS_END_METHOD_DESC = "()V";
    public static final String L_METHOD_NAME = "l";
    /**
     * Built in the static block as "(IB" followed by twelve Object descriptors and ")V", matching
     * l's int, byte and twelve Object parameters.
     */
    public static final String L_METHOD_DESC;
    /**
     * Passing this as l's first argument makes l return without recording anything.
     */
    public static final int INVALID_MESSAGE_COUNT = -1;
    
    // Stores a message type and its twelve arguments in the current thread's ring buffer.
    public static void l(final int inputInvalid, final byte msgType, final Object inArg0, final Object inArg1, final Object inArg2, final Object inArg3, final Object inArg4, final Object inArg5, final Object inArg6, final Object inArg7, final Object inArg8, final Object inArg9, final Object inArg10, final Object inArg11) {
        // Any other value serves as the buffer capacity when the thread's buffer is first created.
        if (inputInvalid == -1) {
            return;
        }
        final Thread t = Thread.currentThread();
        if (!ThreadIdentity.hasId(t)) {
            ThreadIdentity.assignId(t);
        }
        // The buffer is sized only on the first call for a thread; later calls keep the existing
        // capacity whatever first argument they pass.
        if (!InsnHelper.hasTag(t)) {
            t.crbi$ = 0;
            t.crpi$ = new byte[inputInvalid];
        }
        final boolean record;
        // When DH.ePTL is false every message is recorded. When it is true, a message is recorded
        // only while crti$ is not -1, and ctl$ keeps the outcome for readMessages and clr.
        if (!DH.ePTL) {
            record = true;
        }
        else {
            t.ctl$ = (t.crti$ == -1L);
            record = !t.ctl$;
        }
        if (!record) {
            return;
        }
        final int i = t.crbi$;
        // The type is written before its arguments, and all of them go into the same slot i.
        t.crpi$[i] = msgType;
        if (t.crb$ == null) {
            // One row per argument position; storeArg receives the position, the slot index and
            // the capacity.
            t.crb$ = new Object[12][];
        }
        InsnHelper.storeSlotRef(t, inArg0, 0, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg1, 1, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg2, 2, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg3, 3, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg4, 4, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg5, 5, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg6, 6, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg7, 7, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg8, 8, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg9, 9, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg10, 10, i, inputInvalid);
        InsnHelper.storeSlotRef(t, inArg11, 11, i, inputInvalid);
        ThreadIdentity.incrementCallIndex(t);
        // Wraps around and overwrites the oldest slot: with capacity 4, writes go to slots 0, 1, 2
        // and 3, and the fifth reuses slot 0.
        t.crbi$ = (t.crbi$ + 1) % t.crpi$.length;
    }
    
    public static void ts() {
        final Thread t = Thread.currentThread();
        if (!ThreadIdentity.hasId(t)) {
            ThreadIdentity.assignId(t);
        }
        // Unlike l, this creates no buffer; it only sets the thread's id and trace start.
        ThreadIdentity.markTraceStart(t);
    }
    
    public static void te() {
        // Under DH.ePTL the buffer is emptied before the trace start is cleared, so one trace's
        // messages are gone before the next trace records.
        if (DH.ePTL) {
            clr();
        }
        ThreadIdentity.clearTraceStart(Thread.currentThread());
    }
    
    /**
     * Fills the four caller arrays through a CallSiteTable, one entry per buffer slot. Returns 1
     * when the thread has no buffer, 4 when an exception escapes, 2 or 5 when no slot succeeded
     * (see below), and 0 otherwise.
     */
    public static int readMessages(final long[] hashes, final int[] lines, final String[] fileNames, final String[] classNames) {
        final Thread t = Thread.currentThread();
        if (!InsnHelper.hasTag(t)) {
            return 1;
        }
        final CallSiteTable cts = new CallSiteTable(hashes, lines, fileNames, classNames);
        // Every slot up to the capacity is visited, not just the written ones; unwritten slots
        // hold type 0 and end up as zeroed entries.
        final int count = t.crpi$.length;
        try {
            // Readers are created lazily, at most one of each kind per call, and reused for every
            // slot of that type.
            final ReaderSet readers = new ReaderSet();
            final LocalSlotTable slots = new LocalSlotTable();
            final EnabledFlag enabledFlag = new EnabledFlag();
            boolean anyDone = false;
            boolean anyOk = false;
            for (int i = 0; i < count; ++i) {
                final int status;
                try {
                    CallSiteReader reader = null;
                    switch (t.crpi$[i]) {
                        case 6: {
                            if (readers.idReader == null) {
                                readers.idReader = Log4j2Accessor.create();
                            }
                            reader = readers.idReader;
                            break;
                        }
                        case 7: {
                            if (readers.levelReader == null) {
                                readers.levelReader = Log4j1Accessor.create();
                            }
                            reader = readers.levelReader;
                            break;
                        }
                        case 8: {
                            if (readers.nameReader == null) {
                                readers.nameReader = LogbackAccessor.create();
                            }
                            reader = readers.nameReader;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    int result;
                    // Types other than 6, 7 and 8, including 0, have no reader and count as
                    // unsupported.
                    if (reader == null) {
                        result = EmitStatus.STATUS_DONE;
                    }
                    else {
                        // Reset for each slot; any restoreSlot call may set it, which marks the slot
                        // pending and skips the reader.
                        enabledFlag.enabled = false;
                        InsnHelper.restoreSlot(t, 0, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 1, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 2, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 3, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 4, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 5, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 6, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 7, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 8, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 9, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 10, slots, i, enabledFlag);
                        InsnHelper.restoreSlot(t, 11, slots, i, enabledFlag);
                        result = (enabledFlag.enabled ? EmitStatus.STATUS_PENDING : reader.readInto(i, slots, cts));
                    }
                    status = result;
                }
                finally {
                    // Runs even when loading or reading throws, so each slot starts with empty
                    // local slots; a throw still ends the loop through the outer catch.
                    slots.reset();
                }
                if (status == EmitStatus.STATUS_OK) {
                    anyOk = true;
                }
                else {
                    if (status == EmitStatus.STATUS_PENDING) {
                        anyDone = true;
                    }
                    // Every slot that did not succeed, pending ones included, gets a zeroed entry
                    // in the caller's arrays.
                    cts.store(i, 0L, 0, null, null);
                }
            }
            // Example with capacity 3: slots reporting OK, unsupported and pending return 0
            // because one succeeded; unsupported, pending and unsupported return 2; all
            // unsupported return 5 if ctl$ is set, else 0.
            if (!anyOk) {
                if (anyDone) {
                    return 2;
                }
                if (t.ctl$) {
                    return 5;
                }
            }
            return 0;
        }
        catch (final Throwable th) {
            // Logging failures are swallowed so the method still returns 4; entries stored before
            // the throw stay in the arrays.
            try {
                final String errMsg = th.getClass().getSimpleName() + ": " + th.getMessage();
                LoggerUtil.logToService("Cerebro-R: " + errMsg);
            }
            catch (final Throwable t2) {}
            return 4;
        }
    }
    
    public static void clr() {
        final Thread t = Thread.currentThread();
        if (!InsnHelper.hasTag(t)) {
            return;
        }
        final byte[] a = t.crpi$;
        // Zeroing stops at the first slot that is already 0, so a type-0 slot leaves any later
        // types in place.
        for (int len = a.length, i = 0; i < len && a[i] != 0; ++i) {
            a[i] = 0;
        }
        t.crbi$ = 0;
        if (t.crb$ != null) {
            // Argument rows stay allocated for reuse, and only their elements are nulled.
            for (int j = 0; j < t.crb$.length; ++j) {
                if (t.crb$ != null) {
                    final Object[] args = t.crb$[j];
                    if (args != null) {
                        for (int k = 0; k < args.length; ++k) {
                            args[k] = null;
                        }
                    }
                }
            }
        }
        // Clears the flag that l sets when it skipped recording, so readMessages stops returning 5
        // until l skips again.
        t.ctl$ = false;
    }
    
    private static String objectDescriptors() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; ++i) {
            sb.append("Ljava/lang/Object;");
        }
        return sb.toString();
    }
    
    static {
        INTERNAL_NAME = Type.getInternalName(CH.class);
        L_METHOD_DESC = "(IB" + objectDescriptors() + ")V";
    }
}
