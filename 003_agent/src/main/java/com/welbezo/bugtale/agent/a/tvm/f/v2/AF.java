/*
 * Base type for frames kept in a per-thread linked chain. thread.f$ holds the top frame, and each
 * frame's n points at the frame below it. Subclasses name their pool type through frameType and
 * pop themselves through unwind, which returns the next frame down so the static loops can
 * continue. Each loop ends with LF.pLF, which drops the thread's unlinked leaf frame.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public abstract class AF extends FON {

    public static final String INTERNAL_NAME =
        Type.getInternalName(AF.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";
    
    public static final String FRAME_POP_NAME = "p";
    public static final String FRAME_POP_DESC = "()V";
    

    /**
     * 1 for a frame with nothing below it, otherwise the depth of the frame below plus one.
     */
    protected long depth;
    /**
     * Ordering key used by pTM(long), where larger ids belong to younger frames.
     */
    protected long frameId;


    protected AF() {
    }


    /*
     * ### Dispatch. ###############################################
     */


    protected abstract AT frameType();


    protected abstract AF unwind(boolean leave, Thread thread,
        FrameCache cache);


    /*
     * ### Operations. ##############################################
     */


    public void p() {
        final Thread        thread = Thread.currentThread();
        final FrameCache    pool = (FrameCache)thread.nM$;
        
        // leave is true here, so an F tells its iO methodLeave instead of methodUnwind.
        unwind(true, thread, pool);
    }
    
    
    public void pTM() {
        final Thread        thread = Thread.currentThread();
        final FrameCache    cache = (FrameCache)thread.nM$;
        AF                  aFrame = (AF)thread.f$;
        
        // Stops once this frame is on top. If this frame is not in the chain, every frame is
        // popped.
        while (aFrame != this && aFrame != null) {
            aFrame = aFrame.unwind(false, thread, cache);
        }
        LF.pLF(thread, cache);
    }
    
    
    // Unwinds every frame that was created after the given frame id.
    public static void pTM(final long frameId) {
        final Thread        thread = Thread.currentThread();
        final FrameCache    cache = (FrameCache)thread.nM$;
        AF                  aFrame = (AF)thread.f$;
        
        // Example: with id 10 and frames 13, 12, 11, 10 from the top, frames 13 to 11 are popped
        // and 10 stays.
        while (aFrame != null && frameId < aFrame.frameId) {
            aFrame = aFrame.unwind(false, thread, cache);
        }
        LF.pLF(thread, cache);
    }
    
    
    public static void pA() {
        final Thread thread = Thread.currentThread();
        
        pA(thread);
    }
    
    
    public static void pA(final Thread thread) {
        final FrameCache cache = (FrameCache)thread.nM$;
        AF aFrame = (AF)thread.f$;

        while (aFrame != null) {
            aFrame = aFrame.unwind(false, thread, cache);
        }
        thread.f$ = null;
        
        // A count left over once the chain is empty is logged and forced to 0, so the threshold
        // check in F.nFF counts from zero again.
        if (thread.fLen$ != 0) {
            LoggerUtil.warn("F.pA: Expected fLen$ to be 0, but was " +
                thread.fLen$);
            thread.fLen$ = 0;
        }
        
        LF.pLF(thread, cache);
    }


}
