/*
 * Pushes and pops INVALID_FRAME placeholders on the same thread.f$ chain as other frames. nIF
 * raises thread.iFC$ and links a pooled frame on top with its depth; unwind unlinks it, returns it
 * to the cache and lowers iFC$. iFC$ thus tracks how many of these are linked, while fLen$, frame
 * ids and stats stay untouched.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class IF extends AF {

    public static final String INTERNAL_NAME =
        Type.getInternalName(IF.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    public static final String FRAME_NEXT_INVALID_FRAME_NAME = "nIF";
    public static final String FRAME_NEXT_INVALID_FRAME_DESC =
        "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IF;";


    /*
     * ### Dispatch. ###############################################
     */


    @Override
    protected final AT frameType() {
        return AT.INVALID_FRAME;
    }


    /*
     * ### Operations. ##############################################
     */


    public static IF nIF() {
        final Thread thread = Thread.currentThread();

        thread.iFC$++;

        final IF frame =
            (IF)FrameCache.obtain(AT.INVALID_FRAME);

        frame.n = (AF)thread.f$;

        thread.f$ = frame;

        // Example: pushed onto a frame of depth 5, this frame gets depth 6.
        frame.depth = (frame.n == null)
            ? 1L
            : (((AF)frame.n).depth + 1L)
            ;

        return frame;
    }
    

    @Override
    protected final AF unwind(final boolean leave,
        final Thread thread, final FrameCache cache) {

        // An empty chain returns null so the unwind loops stop.
        if (thread.f$ == null) {
            return null;
        }

        AF aFrame = (AF)n;

        thread.f$ = n;

        cache.push(AT.INVALID_FRAME, this);
        thread.iFC$--;

        return aFrame;
    }


}
