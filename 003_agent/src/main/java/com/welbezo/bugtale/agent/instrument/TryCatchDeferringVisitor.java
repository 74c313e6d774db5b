/*
 * The JVM searches a method's exception table in order. Sorting by TryCatchBlock's compareTo
 * therefore decides which handler wins where ranges overlap.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * Collects all try catch blocks of a method and emits them, sorted,
 * right before visitMaxs.
 */
final class TryCatchDeferringVisitor extends MethodVisitor
{
    // List<TryCatchBlock>
    private final List deferredBlocks;

    public TryCatchDeferringVisitor(MethodVisitor mv)
    {
        super(Opcodes.ASM7, mv);
        this.deferredBlocks = new ArrayList();
    }

    @Override
    public final void visitMaxs(int a, int b)
    {
        if (!deferredBlocks.isEmpty())
        {
            // Sorting the raw list requires TryCatchBlock to be Comparable.
            Collections.sort(deferredBlocks);

            for (Iterator it = deferredBlocks.iterator(); it.hasNext(); )
            {
                ((TryCatchBlock) it.next()).emitTo(mv);
            }
        }

        super.visitMaxs(a, b);
    }

    @Override
    public final void visitTryCatchBlock(Label handlerBlockStart, Label handlerBlockEnd, Label tryCatchHandler, String exceptionType)
    {
        // The block is not forwarded here, so the next visitor receives the blocks only when
        // visitMaxs is called.
        deferredBlocks.add(new TryCatchBlock(handlerBlockStart, handlerBlockEnd, tryCatchHandler, exceptionType));
    }
}
