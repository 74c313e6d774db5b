/*
 * Creates, fills and pops the main frame type on the thread.f$ chain. nFF takes a pooled frame and
 * links it on top. It counts the frame in fLen$, gives it the next fID$ id and, when the slots are
 * free, claims thread.ctx$ and thread.wctx$ for its ctxValue. Those claims are recorded in state
 * bits 1 and 2, and bit 4 marks a hitless frame. While the frame is live, the typed allocators
 * chain pooled local holders onto h, and aI(I) attaches objects to iO. unwind pops the frame from
 * the top and r splices it out from below another frame. Both release owned slots, reset the
 * holders and return the frame to FrameCache.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.core.bridge.CH;
import com.welbezo.bugtale.agent.a.stt.CT;
import com.welbezo.bugtale.agent.a.stt.FS;
import com.welbezo.bugtale.agent.config.BannedStackTable;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.instrument.Strength;
import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class F extends AF {

    public static final String INTERNAL_NAME = Type.getInternalName(F.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    public static final String FRAME_GET_CURRENT_FRAME_NAME = "gCF";
    public static final String FRAME_GET_CURRENT_FRAME_DESC = "()Ljava/lang/Object;";

    /**
     * This shares the name aI with FRAME_APPLY_INSTRUMENTATION_NAME and differs only in
     * descriptor, so each name must stay paired with its own descriptor.
     */
    public static final String FRAME_ALLOCATE_INTS_NAME = "aI";
    public static final String FRAME_ALLOCATE_INTS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IL;";
    
    public static final String FRAME_ALLOCATE_FLOATS_NAME = "aF";
    public static final String FRAME_ALLOCATE_FLOATS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/FL;";
    
    public static final String FRAME_ALLOCATE_LONGS_NAME = "aL";
    public static final String FRAME_ALLOCATE_LONGS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LL;";
    
    public static final String FRAME_ALLOCATE_DOUBLES_NAME = "aD";
    public static final String FRAME_ALLOCATE_DOUBLES_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/DL;";
    
    public static final String FRAME_ALLOCATE_OBJECTS_NAME = "aO";
    public static final String FRAME_ALLOCATE_OBJECTS_DESC = "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/OL;";

    public static final String FRAME_NEXT_FREE_FRAME_NAME = "nFF";
    public static final String FRAME_NEXT_FREE_HITLESS_FRAME_NAME = "nFHF";
    /**
     * This descriptor fits the boolean-flag overloads of nFF and nFHF, not the int-priority ones.
     */
    public static final String FRAME_NEXT_FREE_FRAME_DESC = "(IJZ)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F;";

    public static final String FRAME_APPLY_INSTRUMENTATION_NAME = "aI";
    public static final String FRAME_APPLY_INSTRUMENTATION_DESC = "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/I;)V";

    public static final String FRAME_METHOD_ENTER_NAME = "mE";
    public static final String FRAME_METHOD_ENTER_DESC = "()V";

    public static final String FRAME_INSTRUCTION_INDEX_NAME = "iI";
    public static final String FRAME_INSTRUCTION_INDEX_DESC = "I";
    

    /**
     * The final 4 equals the int slot fields i0 to i3, just as OBJECT_TYPE's 2 equals o0 and o1. F
     * declares no long, float or double slots, so those types take 0.
     */
    public static final ValueType INT_TYPE
        = new ValueType(INTERNAL_NAME,
            "I",
            FRAME_ALLOCATE_INTS_NAME,
            FRAME_ALLOCATE_INTS_DESC,
            "i", Opcodes.ILOAD, 4);

    public static final ValueType OBJECT_TYPE
        = new ValueType(INTERNAL_NAME,
            "Ljava/lang/Object;",
            FRAME_ALLOCATE_OBJECTS_NAME,
            FRAME_ALLOCATE_OBJECTS_DESC,
            "o", Opcodes.ALOAD, 2);

    public static final ValueType LONG_TYPE =
        new ValueType(INTERNAL_NAME, "J", FRAME_ALLOCATE_LONGS_NAME, FRAME_ALLOCATE_LONGS_DESC, "l", Opcodes.LLOAD, 0);

    public static final ValueType FLOAT_TYPE =
        new ValueType(INTERNAL_NAME, "F", FRAME_ALLOCATE_FLOATS_NAME, FRAME_ALLOCATE_FLOATS_DESC, "f", Opcodes.FLOAD, 0);

    public static final ValueType DOUBLE_TYPE =
        new ValueType(INTERNAL_NAME, "D", FRAME_ALLOCATE_DOUBLES_NAME, FRAME_ALLOCATE_DOUBLES_DESC, "d", Opcodes.DLOAD, 0);


    /*
     * ### Fields. ##################################################
     */


    public int fI;
    /**
     * Head of the list of holders built by link, newest first; reset walks and empties it.
     */
    public L h;
    public int iI;
    /**
     * Obtained lazily by aI(I) and told of method enter, leave and unwind.
     */
    public IO iO;
    
    // has to be synced with ASM code!!!
    public int i0;
    public int i1;
    public int i2;
    public int i3;

    public Object o0;
    public Object o1;


    /**
     * Whether this frame may take thread.ctx$. r also reads it to choose the frame that inherits
     * ctx$.
     */
    private boolean ctxFlag;
    public long ctxValue;

    /**
     * Bit 1 means this frame set thread.ctx$, bit 2 that it set thread.wctx$, and bit 4 that it is
     * hitless (set by nFHF and LF.tHLF).
     */
    private int state;


    public F() {
        depth = 1L;
        state = 0;
    }
    
    
    /**
     * Each allocator takes a holder of its type from FrameCache and pushes it onto h through link,
     * so every holder is reset when the frame is released.
     */
    public IL aI() {
        final IL intLocals = 
            (IL)FrameCache.obtain(AT.INT_LOCALS);
        
        return (IL)link(intLocals);
    }
    
    
    public FL aF() {
        final FL floatLocals = 
            (FL)FrameCache.obtain(AT.FLOAT_LOCALS);
        
        return (FL)link(floatLocals);
    }
    
    
    public LL aL() {
        final LL longLocals = 
            (LL)FrameCache.obtain(AT.LONG_LOCALS);
        
        return (LL)link(longLocals);
    }
    
    
    public DL aD() {
        final DL doubleLocals = 
            (DL)FrameCache.obtain(AT.DOUBLE_LOCALS);
        
        return (DL)link(doubleLocals);
    }
    
    
    public OL aO() {
        final OL objectLocals = 
            (OL)FrameCache.obtain(AT.OBJECT_LOCALS);
        
        return (OL)link(objectLocals);
    }
    
    
    @Override
    protected AT frameType() {
        return AT.FRAME;
    }
    
    
    /**
     * Pushes at the head. After aI then aO, h is the object holder and its n is the int holder.
     */
    private FON link(final FON frameLink) {
        frameLink.n = h;
        
        return h = (L)frameLink;
    }
    
    
    private void reset(final FrameCache cache) {
        // next is read before node.reset, so the walk does not rely on a node's n after that node
        // has been reset.
        for (L node = h, next; node != null; node = next) {
            next = (L)node.n;
            
            node.reset(cache);
        }
        h = null;
    }


    @Override
    protected AF unwind(final boolean leave,
        final Thread thread, final FrameCache cache) {
        
        if (thread.f$ == null) {
            return null;
        }
        
        // Frames above this one were abandoned. They are popped first with leave false, so this
        // frame is on top before it is released.
        if (thread.f$ != this) {
            pTM();
            thread.hCS$ = false;
            
            if (thread.f$ == null) {
                return null;
            }
        }
        
        // CH.te runs only when both ctx$ and wctx$ end up 0. Example: a frame that claimed both
        // with value 7 clears ctx$, sees wctx$ still 7 and skips te. It then clears wctx$, sees
        // ctx$ at 0 and calls te once.
        if (hasState(1)) {
            thread.ctx$ = 0L;
            clearState(1);
            
            if (thread.wctx$ == 0L) {
                CH.te();
            }
        }
        
        if (hasState(2)) {
            thread.wctx$ = 0L;
            clearState(2);
            
            if (thread.ctx$ == 0L) {
                CH.te();
            }
        }
        
        // Drops the hitless mark before the frame goes back to the pool.
        clearState(4);
        reset(cache);
        
        // leave is true from p and false from the pTM and pA loops, so iO learns how the method
        // ended.
        if (iO != null) {
            if (leave) {
                iO.methodLeave(this);
            } else {
                iO.methodUnwind(this);
            }
        }
        // Reports the depth after this pop, one less than this frame's own.
        CT.handleStats(CT.STACK_DEPTH, cache,
            depth - 1L);

        // Read before the frame goes to the cache, because the returned frame is where a caller's
        // loop continues.
        final AF aFrame = (AF)n;

        thread.f$ = n;

        thread.fLen$--;

        cache.push(frameType(), this);
        
        o0 = null;
        o1 = null;

        CT.handleStats(CT.RELEASED_FRAMES, cache);

        return aFrame;
    }


    /*
     * ### Accessors. ##############################################
     */
    
    
    public static Object gCF() {
        final Thread    thread = Thread.currentThread();
        
        // When iEU$ is set, CH.rP runs for the thread, hCS$ is set, and iEU$ and pTF$ are cleared.
        // nFF repeats this step.
        if (thread.iEU$) {
            com.welbezo.bugtale.agent.exceptiontrack.tvm.CH.rP(thread);
            
            thread.hCS$ = true;
            thread.iEU$ = false;
            thread.pTF$ = null;
        }
        // Links any leaf pending in thread.lF$ into the chain first.
        LF.rLF(thread);
        
        // fID$ is the id the next nFF hands out, so minus one gives the newest frame's id. Passing
        // that id to pTM(long) later pops only the frames created after it.
        return (thread.fID$ - 1L);
    }


    /*
     * ### Operations. ##############################################
     */
    
    
    public static F nFHF(final int fI,
        final long ctxValue, final boolean ctxFlag) {
        
        final F frame = nFF(fI, ctxValue, ctxFlag);
        // Same as nFF, then sets bit 4 so isHitless reports true.
        frame.setState(4);
        
        return frame;
    }


    public static F nFF(final int fI,
        final long ctxValue, final boolean ctxFlag) {

        final Thread    thread = Thread.currentThread();
        
        if (thread.iEU$) {
            com.welbezo.bugtale.agent.exceptiontrack.tvm.CH.rP(thread);
            
            thread.hCS$ = true;
            thread.iEU$ = false;
            thread.pTF$ = null;
        }
        // A pending leaf is linked first, so the new frame sits above it.
        LF.rLF(thread);
        
        final F frame = (F)FrameCache.obtain(AT.FRAME);
        final FrameCache cache = (FrameCache)thread.nM$;

        thread.fLen$++;
        
        // Passes when every bit of fLen$ selected by TT.c.fFTM is zero. With a mask of 1023, for
        // example, it passes at lengths 1024, 2048 and so on, and native fFL gets the F origin.
        if ((thread.fLen$ & TT.c.fFTM) == 0) {
            if (TT.c.vI) {
                LoggerUtil.info("nFF: Frame length reached threshold (" +
                    TT.c.fFTM + ")");
            }
            fFL(FFL_ORIGIN.F.ordinal());
        }

        frame.n = (AF)thread.f$;

        thread.f$ = frame;

        frame.fI = fI;
        // Post-increment: the frame takes the current fID$ and the thread counter moves on.
        frame.frameId = thread.fID$++;
        frame.iI = 0;
        // Pooled frames keep old bits, so state is cleared before any claim below.
        frame.state = 0;
        
        frame.ctxFlag = ctxFlag;
        frame.ctxValue = ctxValue;
        
        // ctx$ is taken only by a frame with ctxFlag set and a nonzero value while ctx$ is free,
        // whereas wctx$ below needs only a nonzero value. CH.ts runs only when the first of the
        // two slots turns nonzero, which mirrors te in unwind.
        if (thread.ctx$ == 0L && ctxFlag && ctxValue != 0L) {
            thread.ctx$ = ctxValue;
            
            frame.setState(1);
            
            if (thread.wctx$ == 0L) {
                CH.ts();
            }
        }
        
        if (thread.wctx$ == 0L && ctxValue != 0L) {
            thread.wctx$ = ctxValue;
            
            frame.setState(2);
            
            if (thread.ctx$ == 0L) {
                CH.ts();
            }
        }
        
        // Example: pushing onto a frame of depth 3 gives depth 4.
        frame.depth = (frame.n == null)
            ? 1L
            : (((AF)frame.n).depth + 1L)
            ;
        CT.handleStats(CT.STACK_DEPTH, cache,
            frame.depth);
        CT.handleStats(CT.ALLOCATED_FRAMES, cache);
        
        if (TT.c.lFS) {
            FS.iFC(fI);
        }
        
        return frame;
    }


    public void aI(final I inst) {
        // Null is ignored and only logged in debug mode.
        if (inst == null) {
            if (TT.c.dbgM) {
                LoggerUtil.debug("aI: InstObject should not be null");
            }
            return;
        }
        
        // A pooled holder may keep an old count, so nIO is set to 0 when it is first obtained.
        if (iO == null) {
            iO = (IO)FrameCache.obtain(AT.INST_OBJECTS);
            iO.nIO = 0;
        }
        
        // inst.a(this) runs only when iO accepts the object.
        if (!iO.add(inst)) {
            return;
        }
        
        inst.a(this);
    }


    public Object r(final Object parent) {
        // parentFrame is the frame whose n points at this one, or null when this frame is on top.
        // r unlinks only this frame and keeps those above.
        final F         parentFrame = (F)parent;
        final Thread    thread = Thread.currentThread();

        if (parentFrame == null) {
            thread.f$ = n;
        }
        else {
            parentFrame.n = n;
        }

        thread.fLen$--;
        
        if (hasState(1)) {
            thread.ctx$ = 0L;
            clearState(1);
            
            // Hand the context over to the outermost context frame above the parent
            if (parentFrame != null) {
                AF aframe = (AF)thread.f$;
                F ctxFrame = null;
                
                // Walking from the top toward parentFrame, ctxFrame is overwritten at each match,
                // so the match nearest parentFrame wins. With no match, ctx$ stays 0.
                while (aframe != null && aframe != parentFrame) {
                    if (aframe instanceof F) {
                        final F         frame = (F)aframe;
                        if (frame.ctxFlag) {
                            ctxFrame = frame;
                        }
                    }
                    
                    aframe = (AF)aframe.n;
                }
                
                if (ctxFrame != null) {
                    ctxFrame.setState(1);
                    thread.ctx$ = ctxFrame.ctxValue;
                }
            }
        }
        
        // wctx$ goes straight to parentFrame with its ctxValue, even when that value is 0.
        if (hasState(2)) {
            thread.wctx$ = 0L;
            clearState(2);
            
            if (parentFrame != null) {
                parentFrame.setState(2);
                thread.wctx$ = parentFrame.ctxValue;
            }
        }
        
        final FrameCache cache = (FrameCache)thread.nM$;
        reset(cache);

        o0 = null;
        o1 = null;
        // n is saved and then cleared, so the pooled frame holds no link into the chain.
        final AF aFrame = (AF)n;
        n = null;

        cache.push(frameType(), this);
        CT.handleStats(CT.RELEASED_FRAMES, cache);

        return aFrame;
    }
    
    
    public void mE() {
        // Frames without instrumentation objects skip the enter notification.
        if (iO == null) {
            return;
        }
        iO.methodEnter();
    }
    

    public boolean isHitless() {
        return hasState(4);
    }


    /*
     * ## Helpers. ##################################################
     */
    
    
    private boolean hasState(final int flag) {
        return (state & flag) != 0 ? true : false;
    }
    
    
    private void clearState(final int flag) {
        state = state & (~flag);
    }
    
    
    /*default*/ void setState(final int flag) {
        state = state | flag;
    }


    /*
     * ### Native methods. ##########################################
     */


    public static native long gFI(final int srcIdx,
        final String callsite);
    
    
    public static native void rLT(int frameIdx, int[] stringIndices,
        final String[] objSlot, int objIndex);
    
    
    public static native void sCHIC(int srcId, String callsite);
    
    
    public static native void fFL(int origin);

    public static native void rLT(int frameIdx, int[] stringIndices, String[] objSlot, int objIndex, int size);

    public static native void fFL2(int origin, long stackHash);

    /**
     * Does nothing when TT.c.dFfl is set. Otherwise it hashes the thread's stack and calls fFL2
     * only when BannedStackTable does not list that hash.
     */
    public static void fFL(int origin, Thread thread) {
        if (!TT.c.dFfl) {
            long stackHash = TT.tvmOperations.hashStack(thread, 20);
            if (!BannedStackTable.isBanned(stackHash)) {
                fFL2(origin, stackHash);
            }
        }
    }

    // The 002 frame code passes the context's strength: strong and stronger ones take the strong slot.
    public static F nFF(int fI, long ctxValue, int priority) {
        return nFF(fI, ctxValue, priority >= Strength.STRONG.getValue());
    }

    /**
     * Same strength threshold as the nFF overload above, but it yields a hitless frame.
     */
    public static F nFHF(int fI, long ctxValue, int priority) {
        return nFHF(fI, ctxValue, priority >= Strength.STRONG.getValue());
    }

    /**
     * F has ordinal 0, the value nFF passes to fFL, and HS has ordinal 1.
     */
    public enum FFL_ORIGIN {
        F,
        HS;
    }

}
