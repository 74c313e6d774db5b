/*
 * Collects the instruction ranges of catch-all handlers in one method and appends each as a start
 * and end index to the shared ranges list. Try-catch entries register handler labels. Reaching
 * such a label arms the state, the next instruction opens a range, and the next athrow closes it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public final class FinallyRangeVisitor extends MethodVisitor
{
    /**
     * Flat pairs of ints: handler start inclusive, then end exclusive.
     */
    private final ArrayList<Integer>	ranges;
    /**
     * Open handler starts; an inner range can close while an outer one stays open.
     */
    private final Stack<Integer>		stack;
    private final Set<Integer>			handlerLabels;
    private int							state;
    private final boolean				trackOffsets;
    private int							counter;

    public FinallyRangeVisitor(final ArrayList<Integer> ranges, final boolean trackOffsets)
    {
        super(Opcodes.ASM7);
        
        this.ranges = ranges;
        this.stack = new Stack<Integer>();
        this.handlerLabels = new HashSet<Integer>();
        this.trackOffsets = trackOffsets;
        this.state = TryRangeState.STATE_IDLE;
        this.counter = 0;
    }

    @Override
    public final void visitTryCatchBlock(final Label present, final Label ignore, final Label handler, final String signature)
    {
        if (signature == null)
        {
            // Only handlers with a null type, which catch everything, are tracked; typed catch
            // blocks are ignored.
            this.handlerLabels.add(Integer.valueOf(handler.getUniqueId()));
        }
    }

    @Override
    public final void visitLabel(final Label current)
    {
        final Integer idx = Integer.valueOf(current.getUniqueId());
        
        if (this.handlerLabels.contains(idx))
        {
            this.state = TryRangeState.STATE_HANDLER;
        }
    }

    @Override
    public final void visitPreInsn(final int opcode, int index)
    {
        if (this.trackOffsets)
        {
            // With trackOffsets the caller's index is replaced by this visitor's own instruction
            // count, starting at 0.
            index = counter++;
        }
        
        if (this.state == TryRangeState.STATE_HANDLER)
        {
            this.stack.push(index);
            this.state = TryRangeState.STATE_IN_FINALLY;
        }
        
        if ((opcode == Opcodes.ATHROW) && (this.state == TryRangeState.STATE_IN_FINALLY))
        {
            this.ranges.add(this.stack.pop());
            // Example: a handler whose first instruction is 10 and whose athrow is 14 adds 10 and
            // then 15.
            this.ranges.add(Integer.valueOf(index + 1));
            // Stays in the finally state while outer handlers are still open.
            this.state = (this.stack.empty() ? TryRangeState.STATE_IDLE : TryRangeState.STATE_IN_FINALLY);
        }
    }

    @Override
    public final void visitEnd()
    {
        super.visitEnd();
        // Unclosed handlers are only logged; their starts never reach ranges.
        if (!this.stack.empty())
        {
            LoggerUtil.error("EHL (RT): Failed to find finally end for " + this.stack.size() + " handlers.");
        }
    }
}
