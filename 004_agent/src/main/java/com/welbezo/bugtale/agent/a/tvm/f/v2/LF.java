/*
 * Hands each thread one reusable leaf frame, tracked through the thread fields lF$ (the frame) and
 * cIL$ (set while the frame is in use). tLF and tHLF prepare this frame without touching the
 * thread's frame stack. When a leaf still in use must sit under another call, or rLF is called,
 * attach pushes it onto f$ as an ordinary frame and drops it from lF$, so the next tLF acquires a
 * fresh one. popFrame, pTM and restoreFrame then branch on whether attach ran: attached frames
 * defer to the base class, unattached ones only clear references and the in-use flag.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2;

import com.welbezo.bugtale.agent.stats.CT;
import com.welbezo.bugtale.agent.instrument.FrameType;
import com.welbezo.bugtale.agent.instrument.ObjectPool;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class LF extends F
{
    public static final String INTERNAL_NAME = Type.getInternalName(LF.class);
    /**
     * Descriptor form of the class name, INTERNAL_NAME wrapped as L...; for use in generated field
     * and method signatures.
     */
    public static final String INTERNAL_DESC = "L" + INTERNAL_NAME + ";";

    // Method names.
    public static final String GET_THREAD_LEAF_NAME = "tLF",
            GET_THREAD_HITLESS_LEAF_NAME = "tHLF",
            GET_THREAD_LEAF_DESC = "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF;";

    // Locals types.
    public static final FrameType INT_TYPE = new FrameType(INTERNAL_NAME, "I", null, null, "i", Opcodes.ILOAD, 8);
    public static final FrameType OBJECT_TYPE = new FrameType(INTERNAL_NAME, "Ljava/lang/Object;", null, null, "o", Opcodes.ALOAD, 4);
    public static final FrameType LONG_TYPE = new FrameType(INTERNAL_NAME, "J", null, null, "l", Opcodes.LLOAD, 4);
    public static final FrameType FLOAT_TYPE = new FrameType(INTERNAL_NAME, "F", null, null, "f", Opcodes.FLOAD, 4);
    public static final FrameType DOUBLE_TYPE = new FrameType(INTERNAL_NAME, "D", null, null, "d", Opcodes.DLOAD, 4);

    // Locals.
    public int i4, i5, i6, i7;
    /**
     * Object slots start at o2 here; o0 and o1 come from the superclass, and popFrame clears them
     * only when the frame was never attached.
     */
    public Object o2, o3;
    public long l0, l1, l2, l3;
    public float f0, f1, f2, f3;
    public double d0, d1, d2, d3;
    /**
     * True only after attach has pushed this instance onto the frame stack; tLF resets it to false
     * each time the instance is handed out again.
     */
    private boolean attached;

    @Override
    protected final AT frameType()
    {
        return AT.LEAFFRAME;
    }

    /**
     * Reuses tLF's promote-and-acquire logic, then sets state 4 before the caller sees the frame.
     */
    public static LF tHLF(final int methodId)
    {
        final LF frame = tLF(methodId);
        frame.setState(4);
        return frame;
    }

    public static LF tLF(final int methodId)
    {
        // Obtain the current thread object for access to thread-local context.
        final Thread thread = Thread.currentThread();

        // If the thread's leaf frame is still in use, attach it to the
        // frame stack first.
        if (thread.cIL$)
        {
            // A leaf still marked in use belongs to an enclosing call, so it is promoted to a real
            // frame; attach clears lF$, which makes the null check below acquire a new leaf.
            final LF lf = (LF)thread.lF$;
            lf.attach(thread);
        }

        // If the current thread doesn't have a leaf frame instance,
        // create one (only created on-demand).
        if (thread.lF$ == null)
        {
            // Acquired lazily from the pool, either on first use or after the previous leaf was
            // attached.
            thread.lF$ = ObjectPool.acquire(AT.LEAFFRAME);
        }

        // Update the attached state of the leaf frame.
        thread.cIL$ = true;
        final LF lf = (LF)thread.lF$;

        // Set basic method information for the frame.
        lf.fI = methodId;

        // Mark as not-attached.
        lf.attached = false;

        // Return the leaf frame.
        return lf;
    }

    public static void pLF(final Thread thread, final ObjectPool pool)
    {
        // If the thread hasn't had a leaf frame instantiated, then ignore.
        final LF lf;
        // No-op for a thread that never obtained a leaf, or whose leaf was attached and so removed
        // from lF$.
        if ((lf = (LF)thread.lF$) == null) return;

        // For an unattached leaf this only clears references and cIL$, leaving the instance in lF$
        // for the next tLF to reuse.
        lf.popFrame(false, thread, pool);
    }

    public static void rLF(final Thread thread)
    {
        // If the leaf frame on the current thread is in use, attach it to
        // the frame stack.
        if (thread.cIL$)
        {
            final LF lf = (LF)thread.lF$;
            // Only a leaf still in use is promoted; otherwise the frame stack is left as it is.
            lf.attach(thread);
        }
    }

    @Override
    protected final AF popFrame(final boolean unwinding,
                                final Thread thread, final ObjectPool threadFrames)
    {
        // If the leaf frame is attached, then fallback to the standard
        // frame functionality.
        if (attached)
        {
            // Clear the references in case any argument-holding objects
            // are released.
            this.o2 = null;
            this.o3 = null;
            // An attached leaf is an ordinary stack entry, so the base class pop handles it.
            return super.popFrame(unwinding, thread, threadFrames);
        }
        // If the leaf frame is not attached, then we will have to release
        // it from the thread instead.
        else
        {
            // Clear ALL of the references in case any argument-holding
            // objects are released.
            this.o3 = null;
            this.o2 = null;
            this.o1 = null;
            this.o0 = null;

            // Clearing the flag lets the next tLF reuse this same instance without attaching it.
            thread.cIL$ = false;
        }

        // No new frame is returned.
        return null;
    }

    @Override
    public void pTM()
    {
        // Only an attached leaf frame falls back to the standard frame
        // functionality.
        if (attached) super.pTM();
    }
    
    private void attach(final Thread thread)
    {
        // Push this leaf frame onto the thread's frame stack as a regular frame.
        this.n = (AF)thread.f$;
        // Order matters: n must capture the old top before f$ is overwritten.
        thread.f$ = this;

        thread.fLen$++;
        // Depth counts from 1 at the bottom; e.g. an old top of depth 3 gives this frame depth 4.
        this.stackDepth = this.n == null ? 1 : ((AF)this.n).stackDepth + 1;

        this.attached = true;

        // nM$ holds the thread's ObjectPool, used here only for statistics.
        ObjectPool tfs = (ObjectPool)thread.nM$;
        CT.handleStats(CT.STACK_DEPTH, tfs, this.stackDepth);
        CT.handleStats(CT.ALLOCATED_FRAMES, tfs);

        // Once on the stack the frame is no longer the thread's leaf, so the next tLF must acquire
        // another instance.
        thread.lF$ = null;
        thread.cIL$ = false;
    }

    @Override
    public Object restoreFrame(final Object token)
    {
        // Clear the references in case any argument-holding
        // objects are released.
        this.o2 = null;
        this.o3 = null;

        // A leaf frame that was never attached takes the thread's current
        // top frame as its previous frame.
        if (!attached)
        {
            // An unattached leaf never set n, so it takes the current top frame before the base
            // restore runs.
            this.n = (AF)Thread.currentThread().f$;
        }

        return super.restoreFrame(token);
    }
}
