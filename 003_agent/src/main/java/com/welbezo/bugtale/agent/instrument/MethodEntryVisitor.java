/*
 * Inserts guarded entry code from the context's entryEmitter at the very start of the method body.
 * Its instruction range, from 0 to the index after the guard, is recorded in a RangeTable added to
 * the method spans when that list exists.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class MethodEntryVisitor extends MethodVisitor {

    private final int frameSize;

    private final RangeTable tracker;

    private final MethodContext methodData;

    public MethodEntryVisitor(MethodContext methodData) {
        super(Opcodes.ASM7, methodData.getVisitor());
        this.methodData = methodData;
        this.tracker = new RangeTable(methodData.getMethodName(), methodData.getDescriptor());
        if (methodData.getMethodSpans() != null) methodData.getMethodSpans().add(tracker);
        // Taken from levelEmitter at construction, so withSlot must be applied first.
        this.frameSize = methodData.levelEmitter.computeFrameSize(methodData);
    }

    // ------------------------------------------------------------------------
    // Overridden Visitor Methods
    // ------------------------------------------------------------------------

    @Override
    public final void visitCode() {
        super.visitCode();
        Label guardLabel = new Label();
        // Counting starts at 0 because the code is emitted before any original instruction. No
        // running counter is kept afterwards.
        int startIndex = 0;
        startIndex = InstrumentUtil.emitGuard(this.mv, startIndex, this.frameSize, guardLabel);
        {
            startIndex = methodData.entryEmitter.emitEntry(startIndex, this.mv);
        }
        startIndex = InstrumentUtil.emitGuardLabel(this.mv, startIndex, this.frameSize, guardLabel);
        tracker.addPair(0, startIndex);
    }

}
