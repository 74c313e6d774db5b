/*
 * Maintains a per-thread stack of frame nodes linked through n, with the top kept in the calling
 * thread's f$ field and its pool in nM$. Each subclass's popFrame releases one node to that pool
 * and returns the node below it. p, unwindTo, unwindToId and popAll drive that loop from the top
 * down, then finish with LeafFrame.popLeafFrame. Apart from popAll(Thread), every entry point
 * reads Thread.currentThread(), so it only touches the caller's own stack.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.frames.v2.pool.FrameNode;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class ExceptionAction extends FrameNode {
    public static final String INTERNAL_NAME = Type.getInternalName(ExceptionAction.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    public static final String FRAME_POP_NAME = "p";
    public static final String FRAME_POP_DESC = "()V";

    // The absolute depth of the frame when the frame becomes active on the stack.
    protected long stackDepth;

    /**
     * Copied from the thread's fID$ counter in F.nFF, so ids increase toward the top of the stack;
     * unwindToId depends on that order.
     */
    protected long frameId;

    protected ExceptionAction() {}

    /**
     * Pops this frame as a normal method leave (methodLeave true). F.popFrame first unwinds any
     * frames still above this one.
     */
    public void p() {
        final Thread thread = Thread.currentThread();
        final ObjectPool pool = (ObjectPool) thread.nM$;
        popFrame(true, thread, pool);
    }

    /**
     * Pops every frame above this one as an unwind, leaving this frame on top. If this frame is
     * not on the stack, the loop keeps popping until the stack is empty.
     */
    public void unwindTo() {
        final Thread thread = Thread.currentThread();
        final ObjectPool pool = (ObjectPool) thread.nM$;
        final ExceptionAction self = this;
        ExceptionAction current = (ExceptionAction) thread.f$;
        while (current != self) {
            if (current == null) { break; }

            current = current.popFrame(false, thread, pool);
        }

        LeafFrame.popLeafFrame(thread, pool);
    }

    /**
     * Pops every frame whose frameId is greater than id. For example, with ids 3, 5 and 8 from
     * bottom to top and id 5, only frame 8 is popped.
     */
    public static void unwindToId(long id) {
        final Thread thread = Thread.currentThread();
        final ObjectPool pool = (ObjectPool) thread.nM$;
        ExceptionAction current = (ExceptionAction) thread.f$;
        while (current != null && id < current.frameId) {
            current = current.popFrame(false, thread, pool);
        }

        LeafFrame.popLeafFrame(thread, pool);
    }

    public static void popAll() {
        final Thread thread = Thread.currentThread();
        popAll(thread);
    }

    /**
     * After every frame is popped, f$ is forced to null. A nonzero fLen$ means pushes and pops got
     * out of step, so it is logged and reset to 0.
     */
    public static void popAll(Thread thread) {
        final ObjectPool pool = (ObjectPool) thread.nM$;
        ExceptionAction current = (ExceptionAction) thread.f$;
        while (current != null) {
            current = current.popFrame(false, thread, pool);
        }
        thread.f$ = null;
        if (thread.fLen$ != 0) {
            LoggerUtil.warn(
                    "F.pA: Expected fLen$ to be 0, but was " + thread.fLen$);
            thread.fLen$ = 0;
        }

        LeafFrame.popLeafFrame(thread, pool);
    }

    protected abstract FrameType frameType();

    protected abstract ExceptionAction popFrame(boolean methodLeave, Thread thread, ObjectPool pool);
}
