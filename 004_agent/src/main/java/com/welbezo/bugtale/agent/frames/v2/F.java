/*
 * Per-method frame record pushed by nFF or nFHF and taken down by popFrame (a leave or an unwind)
 * or by restoreFrame. Each frame owns a stack of LocalsFrame nodes headed by localsHead, filled by
 * aI, aF, aL, aD and aO, plus an optional InstObjects whose instances receive enter, leave and
 * unwind callbacks. nFF also claims the thread's ctx$ and wctx$ context slots when they are free
 * and records each claim as a state flag. popFrame and restoreFrame clear only the slots this
 * frame claimed. Every node comes from ObjectPool and goes back to the thread's pool when
 * released.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.probe.CerebroTracer;
import com.welbezo.bugtale.agent.stats.CounterType;
import com.welbezo.bugtale.agent.stats.FrameSampler;
import com.welbezo.bugtale.agent.exceptiontrack.tvm.CH;
import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;
import com.welbezo.bugtale.agent.instrument.LocalsSpec;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class F extends ExceptionAction {
    public static final String INTERNAL_NAME = Type.getInternalName(F.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    /**
     * Method and field names with their descriptors for this class, kept in step with the
     * declarations below.
     */
    public static final String FRAME_GET_CURRENT_FRAME_NAME = "gCF";
    public static final String FRAME_GET_CURRENT_FRAME_DESC = "()Ljava/lang/Object;";

    public static final String FRAME_ALLOCATE_INTS_NAME = "aI";
    public static final String FRAME_ALLOCATE_INTS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;";
    public static final String FRAME_ALLOCATE_FLOATS_NAME  = "aF";
    public static final String FRAME_ALLOCATE_FLOATS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;";
    public static final String FRAME_ALLOCATE_LONGS_NAME = "aL";
    public static final String FRAME_ALLOCATE_LONGS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;";
    public static final String FRAME_ALLOCATE_DOUBLES_NAME = "aD";
    public static final String FRAME_ALLOCATE_DOUBLES_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;";
    public static final String FRAME_ALLOCATE_OBJECTS_NAME = "aO";
    public static final String FRAME_ALLOCATE_OBJECTS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;";
    public static final String FRAME_NEXT_FREE_FRAME_NAME = "nFF";
    public static final String FRAME_NEXT_FREE_HITLESS_FRAME_NAME = "nFHF";
    public static final String FRAME_NEXT_FREE_FRAME_DESC = "(IJZ)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;";

    /**
     * Shares the name aI with the int-locals allocator; the two overloads are distinguished only
     * by descriptor.
     */
    public static final String FRAME_APPLY_INSTRUMENTATION_NAME = "aI";
    public static final String FRAME_APPLY_INSTRUMENTATION_DESC = "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V";

    public static final String FRAME_METHOD_ENTER_NAME = "mE";
    public static final String FRAME_METHOD_ENTER_DESC = "()V";

    public static final String FRAME_INSTRUCTION_INDEX_NAME = "iI";
    public static final String FRAME_INSTRUCTION_INDEX_DESC = "I";

    /**
     * Describes the slot fields declared on F itself: four ints (i0 to i3) and two objects (o0,
     * o1).
     */
    public static final LocalsSpec INT_TYPE =
            new LocalsSpec(INTERNAL_NAME, "I", "aI", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;", "i",
                    Opcodes.ILOAD, 4);
    public static final LocalsSpec OBJECT_TYPE =
            new LocalsSpec(INTERNAL_NAME, "Ljava/lang/Object;", "aO", "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;",
                    "o", Opcodes.ALOAD, 2);

    public int methodId;

    /**
     * Bitmask of the flags declared below. Frames are pooled, so nFF resets it to 0 on every
     * reuse.
     */
    private int state;

    /**
     * Head of a singly linked list chained through n, with the most recently pushed node first.
     */
    public LocalsFrame localsHead;

    // Instruction index
    public int iI;

    /**
     * Kept so that restoreFrame can find a blocking frame to hand ctx$ to.
     */
    private boolean blockingCall = false;
    private long contextId = 0;

    /**
     * Stays null until aI(I) adds the first instance. InstObjects.methodLeave and methodUnwind
     * release it and set it back to null.
     */
    public InstObjects instObjects;

    public int i0;
    public int i1;
    public int i2;
    public int i3;

    /**
     * Cleared on every release, so a pooled frame holds no references from its last method.
     */
    public Object o0;
    public Object o1;

    public F() {
        stackDepth = 1;
        state = 0;
    }

    /**
     * Takes a fresh IL from the pool and pushes it onto localsHead. The frame owns the node until
     * reset hands it back.
     */
    public IL aI() {
        return (IL) pushLocals(ObjectPool.acquire(FrameType.INT_LOCALS));
    }

    public FL aF() {
        return (FL) pushLocals(ObjectPool.acquire(FrameType.FLOAT_LOCALS));
    }

    public LL aL() {
        return (LL) pushLocals(ObjectPool.acquire(FrameType.LONG_LOCALS));
    }

    public DL aD() {
        return (DL) pushLocals(ObjectPool.acquire(FrameType.DOUBLE_LOCALS));
    }

    public OL aO() {
        return (OL) pushLocals(ObjectPool.acquire(FrameType.OBJECT_LOCALS));
    }

    @Override
    protected FrameType frameType() {
        return FrameType.FRAME;
    }

    /**
     * The cast means only locals kinds may be pushed; any other FrameNode fails here.
     */
    private FrameNode pushLocals(FrameNode node) {
        node.n = localsHead;
        localsHead = (LocalsFrame) node;
        return node;
    }

    private void reset(ObjectPool pool) {
        LocalsFrame current = localsHead;
        while (current != null) {
            // The next link is read before current.reset, so the walk does not depend on a node
            // once it has gone back to the pool.
            LocalsFrame tmp = (LocalsFrame) current.n;
            current.reset(pool);
            current = tmp;
        }

        localsHead = null;
    }

    /**
     * @return The next frame in the stack.
     */
    @Override
    protected ExceptionAction popFrame(boolean methodLeave, Thread thread, ObjectPool pool) {
        // An empty stack has nothing to pop, so the caller's loop ends.
        if (thread.f$ == null) {
            return null;
        }

        // Clean up frames left above this one.
        if (thread.f$ != this) {
            // unwindTo pops any frames above this one as unwinds. If it emptied the stack, this
            // frame was not on it and null is returned.
            unwindTo();
            thread.hCS$ = false;

            if (thread.f$ == null) {
                return null;
            }
        }

        // ctx$ is cleared only if this frame claimed it, and te runs only once both slots are 0.
        // For example, if a frame claimed both slots: this block sees wctx$ still set and skips
        // te; the next block clears wctx$, finds ctx$ is 0, and calls te once.
        if (hasState(BLOCKING_CALL_FLAG)) {
            thread.ctx$ = 0;
            clearState(BLOCKING_CALL_FLAG);

            if (thread.wctx$ == 0) {
                CerebroTracer.te();
            }
        }

        if (hasState(NON_BLOCKING_CALL_FLAG)) {
            thread.wctx$ = 0;
            clearState(NON_BLOCKING_CALL_FLAG);

            if (thread.ctx$ == 0) {
                CerebroTracer.te();
            }
        }

        // The two call flags were cleared above, so state ends at 0.
        clearState(HITLESS_FLAG);
        reset(pool);

        // The instances are called after the locals have been returned to the pool.
        if (instObjects != null) {
            // Notify the instrumentation instances that the method is left.
            if (methodLeave) {
                instObjects.methodLeave(this);
            } else {
                instObjects.methodUnwind(this);
            }
        }

        // Reports the depth the stack has once this frame is gone.
        CounterType.handleStats(CounterType.STACK_DEPTH, pool, stackDepth - 1);

        // The link below is captured before pushFree hands this frame back to the pool.
        final ExceptionAction prevFrame = (ExceptionAction) n;
        thread.f$ = (ExceptionAction) n;
        thread.fLen$--;
        pool.pushFree(frameType(), this);

        o0 = null;
        o1 = null;

        CounterType.handleStats(CounterType.RELEASED_FRAMES, pool);
        return prevFrame;
    }


    // Returns the id of the most recently allocated frame.
    public static Object gCF() {
        // If iEU$ is set, clears the pending catch state first, just as nFF does. fID$ is the next
        // id to hand out, so subtracting 1 gives the newest frame's id; for example, after ids 0
        // to 6 it returns 6, boxed.
        Thread thread = Thread.currentThread();

        if (thread.iEU$) {
            CH.rP(thread);
            thread.hCS$ = true;
            thread.iEU$ = false;
            thread.pTF$ = null;
        }

        LeafFrame.releaseLeafFrame(thread);
        return thread.fID$ - 1;
    }

    /**
     * Same as nFF, but also sets HITLESS_FLAG, which isHitless reports until the frame is popped.
     */
    public static F nFHF(int methodId, long contextId, boolean blockingCall) {
        final F frame = nFF(methodId, contextId, blockingCall);
        frame.setState(HITLESS_FLAG);

        return frame;
    }

    public static F nFF(int methodId, long contextId, boolean blockingCall) {
        final Thread thread = Thread.currentThread();

        if (thread.iEU$) {
            CH.rP(thread);
            thread.hCS$ = true;
            thread.iEU$ = false;
            thread.pTF$ = null;
        }

        LeafFrame.releaseLeafFrame(thread);

        final F frame = (F) ObjectPool.acquire(FrameType.FRAME);

        final ObjectPool pool = (ObjectPool) thread.nM$;
        // fLen$ counts only F frames; IF never changes it. With fFTM equal to 1023, fFL fires when
        // fLen$ reaches 1024, 2048 and so on.
        thread.fLen$++;
        if ((thread.fLen$ & TT.config.fastFrameTableMask) == 0) {
            if (TT.config.verboseInfo) {
                LoggerUtil.info("nFF: Frame length reached threshold (" + TT.config.fastFrameTableMask + ")");
            }
            fFL(FFL_ORIGIN.FRAME.ordinal());
        }
        frame.n = (ExceptionAction) thread.f$;
        thread.f$ = frame;

        frame.methodId = methodId;
        // A post-increment, so right after this call gCF returns exactly this frame's id.
        frame.frameId = thread.fID$ ++;
        frame.iI = 0;
        // A reused frame may still carry flags from its last use.
        frame.state = 0;

        frame.blockingCall = blockingCall;
        frame.contextId = contextId;

        // Claims ctx$ only when it is free, the call is blocking and the contextId is nonzero, so
        // an outer claimer keeps the slot. For example, with contextId 5, blocking, and both slots
        // at 0: ctx$ becomes 5 and ts runs; the next block sets wctx$ to 5 and skips ts because
        // ctx$ is already set.
        if (thread.ctx$ == 0 && blockingCall && contextId != 0) {
            thread.ctx$ = contextId;
            frame.setState(BLOCKING_CALL_FLAG);
            if (thread.wctx$ == 0) {
                CerebroTracer.ts();
            }
        }

        if (thread.wctx$ == 0 && contextId != 0) {
            thread.wctx$ = contextId;
            frame.setState(NON_BLOCKING_CALL_FLAG);
            if (thread.ctx$ == 0) {
                CerebroTracer.ts();
            }
        }

        // The parent can be an F or an IF; a frame with no parent has depth 1.
        frame.stackDepth = (frame.n == null ? 1 : ((ExceptionAction) frame.n).stackDepth  + 1);

        CounterType.handleStats(CounterType.STACK_DEPTH, pool, frame.stackDepth);
        CounterType.handleStats(CounterType.ALLOCATED_FRAMES, pool);

        if (TT.config.logFileSystem) {
            FrameSampler.iFC(methodId);
        }
        return frame;
    }

    // Instrumentation that will be executed on entering/leaving method.
    public void aI(I instance) {
        if (instance == null) {
            if (TT.config.debugMode) {
                LoggerUtil.debug("aI: InstObject should not be null");
            }
            return;
        }

        if (instObjects == null) {
            instObjects = (InstObjects) ObjectPool.acquire(FrameType.INST_OBJECTS);
            // Pooled objects may keep an old count, so it is zeroed on acquire.
            instObjects.instanceCount = 0;
        }

        if (!instObjects.addInstance(instance)) {
            return;
        }

        instance.a(this);
    }

    /**
     * Unlinks this frame. A null prevFrame means this frame is the top, so f$ moves to n.
     * Otherwise prevFrame is the frame directly above this one and is relinked past it. Unlike
     * popFrame, this runs no InstObjects callbacks and reports no depth.
     */
    public Object restoreFrame(Object prevFrameObj) {
        F prevFrame = (F) prevFrameObj;

        final Thread thread = Thread.currentThread();
        // Restore previous frame
        if (prevFrame == null) {
            thread.f$ = (ExceptionAction) n;
        } else {
            prevFrame.n = (ExceptionAction) n;
        }
        thread.fLen$--;

        if (hasState(BLOCKING_CALL_FLAG)) {
            thread.ctx$ = 0;
            clearState(BLOCKING_CALL_FLAG);

            // Update our context id for parent if it has one
            if (prevFrame != null) {
                // Walks from the top down to prevFrame, overwriting frame on each blocking match,
                // so the match nearest prevFrame wins. For example, with A and B both blocking
                // above prevFrame C, B gets ctx$.
                F frame = null;
                ExceptionAction node = (ExceptionAction) thread.f$;
                while(node != null && node != prevFrame) {
                    if (node instanceof F && ((F) node).blockingCall) {
                        frame = (F) node;
                    }
                    node = (ExceptionAction) node.n;
                }

                if (frame != null) {
                    frame.setState(BLOCKING_CALL_FLAG);
                    thread.ctx$ = frame.contextId;
                }
            }
        }

        if (hasState(NON_BLOCKING_CALL_FLAG)) {
            thread.wctx$ = 0;
            clearState(NON_BLOCKING_CALL_FLAG);

            // wctx$ passes straight to prevFrame, together with prevFrame's own contextId.
            if (prevFrame != null) {
                prevFrame.setState(NON_BLOCKING_CALL_FLAG);
                thread.wctx$ = prevFrame.contextId;
            }
        }

        ObjectPool pool = (ObjectPool) thread.nM$;
        reset(pool);
        o0 = null;
        o1 = null;

        final ExceptionAction returnFrame = (ExceptionAction) n;
        // The link is cleared here, whereas popFrame leaves n in place.
        n = null;
        pool.pushFree(frameType(), this);
        CounterType.handleStats(CounterType.RELEASED_FRAMES, pool);

        return returnFrame;
    }


    /**
     * Does nothing until aI(I) has added at least one instance.
     */
    public void mE() {
        if (instObjects == null) {
            return;
        }

        instObjects.methodEnter();
    }

    public boolean isHitless() {
        return hasState(HITLESS_FLAG);
    }

    // State flags
    static final int BLOCKING_CALL_FLAG = 1 << 0;
    static final int NON_BLOCKING_CALL_FLAG = 1 << 1;
    /**
     * Set only by nFHF and cleared in popFrame.
     */
    static final int HITLESS_FLAG = 1 << 2;

    private boolean hasState(int flag) {
        return (state & flag) != 0;
    }

    private void clearState(int flag) {
        state &= ~flag;
    }

    void setState(int flag) {
        state |= flag;
    }

    /**
     * Implemented natively.
     */
    public static native long gFI(final int window, final String build);

    public static native void rLT(final int slot, final int[] sideNodesIds, final String[] sideNodesNames, final int length);

    public static native void sCHIC(final int slot, final String name);

    public static native void fFL(int origin);

    /**
     * Ordinals passed to fFL; nFF passes FRAME when fLen$ hits the threshold.
     */
    public enum FFL_ORIGIN {
        FRAME,
        HITLESS_STACK;
    }
}
