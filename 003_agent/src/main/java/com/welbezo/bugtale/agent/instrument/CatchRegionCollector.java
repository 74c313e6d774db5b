package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects one instruction index for each exception handler of a method.
 * The index is that of the instruction following the first ASTORE in the
 * handler. If the handler has no ASTORE, the index of its first instruction
 * is used.
 */
public final class CatchRegionCollector extends MethodVisitor {

    private final List offsets;
    private final Set handlerLabels;

    private int insnIndex;
    private int regionStart;
    private boolean inRegion;
    private boolean storedInRegion;

    public CatchRegionCollector(List offsets) {
        super(458752);
        this.offsets = offsets;
        this.handlerLabels = new HashSet();
        this.insnIndex = -1;
        this.regionStart = -1;
    }

    @Override
    public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        if (handler != null) {
            handlerLabels.add(handler.getUniqueId());
        }
    }

    @Override
    public final void visitVarInsn(int opcode, int index) {
        if (opcode == 58 && inRegion) { // ASTORE
            storedInRegion = true;
        }
    }

    @Override
    public final void visitLabel(Label label) {
        if (label != null && handlerLabels.contains(label.getUniqueId())) {
            if (inRegion) {
                // A new handler starts while the previous one is still open: record the previous start
                offsets.add(Integer.valueOf(regionStart));
                reset();
            }
            inRegion = true;
            // Next instruction after the label becomes the start
            regionStart = insnIndex + 1;
            return;
        }
    }

    @Override
    public final void visitPreInsn(int opcode, int line) {
        insnIndex++;

        if (storedInRegion) {
            // Record the instruction that follows the ASTORE
            offsets.add(Integer.valueOf(insnIndex));
            reset();
        }
    }

    @Override
    public final void visitEnd() {
        // Handler without a store: record its start
        if (inRegion) {
            offsets.add(Integer.valueOf(regionStart));
        }
        reset();
    }

    private void reset() {
        inRegion = false;
        storedInRegion = false;
        regionStart = -1;
    }
}
