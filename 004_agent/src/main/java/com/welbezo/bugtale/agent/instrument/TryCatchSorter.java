/*
 * Method visitor that holds back every try-catch entry and replays them to the next visitor just
 * before visitMaxs, ordered by TryCatchBlock.compareTo so a handler range nested in another comes
 * first. The JVM searches the exception table in order, so an outer entry listed first would catch
 * exceptions meant for the inner handler.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class TryCatchSorter extends MethodVisitor {

    private final List tryCatchBlocks = new ArrayList();

    public TryCatchSorter(MethodVisitor visitor) {
        super(Opcodes.ASM7, visitor);
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals)
    {
        // Labels get offsets as their code is visited, so sorting by getOffset has to wait until
        // the whole body has passed. With no entries, nothing is sorted or replayed.
        if (!tryCatchBlocks.isEmpty()) {
            Collections.sort(tryCatchBlocks);

            Iterator tcbIter = tryCatchBlocks.iterator();

            while (tcbIter.hasNext()) {
                TryCatchBlock tcb = (TryCatchBlock)tcbIter.next();
                tcb.emitTo(mv);
            }
        }

        super.visitMaxs(maxStack, maxLocals);
    }

    // Blocks are buffered and emitted in sorted order from visitMaxs.
    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String exceptionType) {
        TryCatchBlock tcb = new TryCatchBlock(start, end, handler, exceptionType);
        tryCatchBlocks.add(tcb);
    }

}
