/*
 * Placeholder frame pushed onto the same stack as F, but with no locals, instrumentation, context
 * claims or fLen$ count; the thread's iFC$ counts these frames instead. nIF pushes one on top and
 * popFrame takes it off.
 */
package com.welbezo.bugtale.agent.frames.v2;

import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class IF extends ExceptionAction {
    public static final String INTERNAL_NAME = Type.getInternalName(IF.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME  + ";";

    public static final String FRAME_NEXT_INVALID_FRAME_NAME = "nIF";
    public static final String FRAME_NEXT_INVALID_FRAME_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IF;";

    @Override
    final protected FrameType frameType() {
        return FrameType.INVALID_FRAME;
    }

    /**
     * Links the frame on top and sets its depth one above its parent. frameId is not assigned
     * here.
     */
    public static IF nIF() {
        final Thread t = Thread.currentThread();
        t.iFC$++;
        final IF frame = (IF) ObjectPool.acquire(FrameType.INVALID_FRAME);
        frame.n = (ExceptionAction) t.f$;
        t.f$ = frame;
        frame.stackDepth = (frame.n == null ? 1 : ((ExceptionAction) frame.n).stackDepth  + 1);

        return frame;
    }

    @Override
    final protected ExceptionAction popFrame(boolean methodLeave, final Thread thread, final ObjectPool pool) {

        // Unlike F.popFrame, this does not unwind frames above it; it sets the top directly to its
        // own n. fLen$ is untouched because nIF never incremented it.
        if (thread.f$ == null) {
            return null;
        }

        final ExceptionAction ret = (ExceptionAction) n;
        thread.f$ = (ExceptionAction) n;

        pool.pushFree(FrameType.INVALID_FRAME, this);
        thread.iFC$--;
        return ret;
    }
}
