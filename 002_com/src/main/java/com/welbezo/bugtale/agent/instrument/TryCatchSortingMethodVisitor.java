/*
 * Holds back every try-catch block of a method and forwards them, sorted by TryCatchEntry's
 * ordering, just before passing on visitMaxs. Blocks seen anywhere in the code, including between
 * instructions, therefore end up in one ordered table.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Collects try-catch blocks and defers their emission until
 * visitMaxs, where they are emitted in sorted order.
 */
final class TryCatchSortingMethodVisitor extends MethodVisitor {
    private final List pendingBlocks = new ArrayList();

    public TryCatchSortingMethodVisitor(MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Flushing before visitMaxs is forwarded means the downstream visitor receives every block
        // before the method's maxima.
        flushTryCatchBlocks();
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler,
            String type) {
        // Not forwarded here; the block is sent only when the blocks are flushed.
        pendingBlocks.add(new TryCatchEntry(start, end, handler, type));
    }

    private void flushTryCatchBlocks() {
        if (pendingBlocks.isEmpty()) {
            return;
        }
        // Sorting reads label offsets, so every label must already have a resolved position.
        Collections.sort(pendingBlocks);
        for (Iterator it = pendingBlocks.iterator(); it.hasNext();) {
            TryCatchEntry entry = (TryCatchEntry) it.next();
            entry.emit(mv);
        }
    }
}
