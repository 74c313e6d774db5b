/*
 * Keeps one spare, unlinked leaf frame per thread in thread.lF$, with extra slots o2, o3 and l0 to
 * d3. tLF hands it out with cIL$ set. It joins the thread.f$ chain only through pushLeaf, which
 * runs from a later tLF or from rLF, and F.nFF and F.gCF call rLF first. leafActive records
 * whether it was linked: a linked leaf pops like an F. pLF on an unlinked leaf only clears its
 * object slots and cIL$ and leaves it in lF$ for reuse.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.a.stt.CT;
import com.welbezo.bugtale.agent.instrument.FrameCache;
import com.welbezo.bugtale.agent.instrument.ValueType;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class LF extends F {

    public static final String INTERNAL_NAME =
        Type.getInternalName(LF.class);
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    public static final String GET_THREAD_LEAF_NAME = "tLF";
    public static final String GET_THREAD_HITLESS_LEAF_NAME = "tHLF";

    public static final String GET_THREAD_LEAF_DESC =
        "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;";

    /**
     * The counts are 8 ints i0 to i7, 4 objects o0 to o3, and 4 each of long, float and double.
     * Allocator name and descriptor are null, unlike F's types.
     */
    public static final ValueType INT_TYPE = new ValueType(
        INTERNAL_NAME, "I", null, null, "i", Opcodes.ILOAD,
        8);

    public static final ValueType OBJECT_TYPE =
        new ValueType(INTERNAL_NAME, "Ljava/lang/Object;",
            null, null, "o", Opcodes.ALOAD, 4);

    public static final ValueType LONG_TYPE =
        new ValueType(INTERNAL_NAME, "J", null, null, "l",
            Opcodes.LLOAD, 4);

    public static final ValueType FLOAT_TYPE =
        new ValueType(INTERNAL_NAME, "F", null, null, "f",
            Opcodes.FLOAD, 4);

    public static final ValueType DOUBLE_TYPE =
        new ValueType(INTERNAL_NAME, "D", null, null, "d",
            Opcodes.DLOAD, 4);


    /*
     * ### Fields. ##################################################
     */


    // Matches frame layout
    public int i4;
    public int i5;
    public int i6;
    public int i7;
    public Object o2;
    public Object o3;

    public long l0;
    public long l1;
    public long l2;
    public long l3;

    public float f0;
    public float f1;
    public float f2;
    public float f3;

    public double d0;
    public double d1;
    public double d2;
    public double d3;


    /**
     * Set by pushLeaf and cleared by tLF when the leaf is handed out.
     */
    private boolean leafActive;


    @Override
    protected final AT frameType() {
        return AT.LEAFFRAME;
    }


    /*
     * ### Accessors. ##############################################
     */
    
    
    public static LF tHLF(final int fI) {
        final LF leaf = tLF(fI);
        leaf.setState(4);
        
        return leaf;
    }
    
    
    public static LF tLF(final int fI) {
        final Thread thread = Thread.currentThread();
        
        // A leaf still pending from an earlier call is linked into the chain first. That clears
        // lF$, so a new leaf is obtained below.
        if (thread.cIL$) {
            final LF leaf = (LF)thread.lF$;
            
            leaf.pushLeaf(thread);
        }
        
        if (thread.lF$ == null) {
            thread.lF$ = FrameCache.obtain(AT.LEAFFRAME);
        }
        thread.cIL$ = true;
        
        final LF leaf = (LF)thread.lF$;
        leaf.fI = fI;
        // A leaf taken from the pool may still carry true from an earlier pushLeaf.
        leaf.leafActive = false;
        
        return leaf;
    }
    
    
    public static void pLF(final Thread thread, final FrameCache cache) {
        final LF leaf = (LF)thread.lF$;
        if (leaf == null) {
            return;
        }
        
        // An unlinked leaf only clears its slots and cIL$, while a linked one is popped as an F.
        leaf.unwind(false, thread, cache);
    }
    
    
    public static void rLF(final Thread thread) {
        if (!thread.cIL$) {
            return;
        }
        
        final LF leaf = (LF)thread.lF$;
        leaf.pushLeaf(thread);
    }


    /*
     * ### Operations. ##############################################
     */


    @Override
    protected final AF unwind(final boolean leave,
        final Thread thread, final FrameCache cache) {

        // A linked leaf clears its extra object slots and then pops like an F, which clears o0 and
        // o1.
        if (leafActive) {
            o3 = null;
            o2 = null;
            return super.unwind(leave, thread, cache);
        }
        
        o3 = null;
        o2 = null;
        o1 = null;
        o0 = null;
        thread.cIL$ = false; 
        return null;
    }
    
    
    @Override
    public void pTM() {
        // An unlinked leaf is not in the chain, so nothing above it is popped.
        if (!leafActive) {
            return;
        }
        super.pTM();
    }


    // Links the thread's leaf frame into the frame stack as a regular frame.
    private void pushLeaf(final Thread thread) {
        // Links above the current top as nFF does, but takes no frame id and claims neither ctx$
        // nor wctx$.
        n = (AF)thread.f$;
        thread.f$ = this;
        thread.fLen$++;
        depth = (n == null)
            ? 1L
            : (((AF)n).depth + 1L)
            ;
        leafActive = true;
        
        final FrameCache cache = (FrameCache)thread.nM$;
        CT.handleStats(CT.STACK_DEPTH, cache,
            depth);
        CT.handleStats(CT.ALLOCATED_FRAMES, cache);
        
        // Cleared so the next tLF obtains a new leaf instead of relinking this one.
        thread.lF$ = null;
        thread.cIL$ = false;
    }


    @Override
    public Object r(final Object parent) {
        o3 = null;
        o2 = null;

        // An unlinked leaf has no n of its own. Setting n to the current top makes F.r leave
        // thread.f$ unchanged when parent is null.
        if (!leafActive) {
            n =
                (AF)Thread.currentThread().f$;
        }

        return super.r(parent);
    }

}
