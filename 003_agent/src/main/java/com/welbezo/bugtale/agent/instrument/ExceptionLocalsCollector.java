package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

// Collects the offsets of typed exception handlers that store the caught
// exception into a reference local which has no local variable range starting
// right after the store, or which is never loaded within that range.
public final class ExceptionLocalsCollector extends MethodVisitor {
    private int offset;
    private LabelPosition currentLabel;
    private final Set badOffsets;
    private final boolean useInstructionOffset;

    // Label ids of typed exception handlers
    private final Set handlerLabels;

    // Maps a label id to its position
    private final Map labelPositions;

    // Stores the list of locals corresponding to their label range
    private final Map localRanges;

    // Stores STORE instructions, current instruction offset is key, value is local position
    private final Map storeIndexes;

    // Stores LOAD instructions, current instruction offset is key, value is local position
    private final NavigableMap loadIndexes;

    {
        offset = -1;
        currentLabel = null;
    }

    ExceptionLocalsCollector (final Set bo, final boolean useAbsolute) {
        super(Opcodes.ASM7);
        badOffsets = bo;
        useInstructionOffset = useAbsolute;
        handlerLabels = new HashSet();
        labelPositions = new HashMap();
        localRanges = new HashMap();
        storeIndexes = new HashMap();
        loadIndexes = new TreeMap();
    }

    @Override
    public final void visitPreInsn (int opcode, final int offset) {
        ++this.offset;

        if (currentLabel != null) {
            currentLabel.resolvedOffset = offset;
            currentLabel = null;
        }
    }

    @Override
    public final void visitLabel (Label label) {
        Integer offset = this.offset + 1; // It is always the next offset where a label can be
        Integer key = label.getUniqueId();

        currentLabel = new LabelPosition(offset, -1 /* to be corrected later */);
        labelPositions.put(key, currentLabel);
    }

    @Override
    public final void visitTryCatchBlock (Label start, Label end, Label handler, String type) {
        if (type == null) { // finally { }
            return;
        }

        Integer handlerId = handler.getUniqueId();
        handlerLabels.add(handlerId);
    }

    @Override
    public final void visitVarInsn (final int opcode, final int var) {
        if (opcode == Opcodes.ALOAD) {
            loadIndexes.put(offset, var);
        } else if (opcode == Opcodes.ASTORE) {
            storeIndexes.put(offset, var);
        }
    }

    @Override
    public final void visitLocalVariable (final String name, final String desc, final String signature,
                                    final Label start, final Label end, final int index) {
        // Interested only in Java object descriptors
        if (desc.charAt(0) != 'L') {
            return;
        }

        Integer local = index;
        List ranges = (List) localRanges.get(local);

        if (ranges == null) {
            ranges = new ArrayList();
            localRanges.put(local, ranges);
        }

        LabelPosition startLabel = (LabelPosition) labelPositions.get(start.getUniqueId());
        LabelPosition endLabel = (LabelPosition) labelPositions.get(end.getUniqueId());

        ranges.add(new LocalRange(startLabel.offset, endLabel.offset));
    }

    @Override
    public final void visitEnd () {
        Iterator labels = handlerLabels.iterator();

        while (labels.hasNext()) {
            Integer key = (Integer) labels.next();
            LabelPosition lp = (LabelPosition) labelPositions.get(key);

            int offset = lp.offset;
            Integer index = (Integer) storeIndexes.get(offset);

            // If the instruction at offset is not a STORE_*, ignore it
            if (index == null) {
                continue;
            }

            List ranges = (List) localRanges.get(index);
            int instructionOffset = useInstructionOffset ? lp.offset : lp.resolvedOffset;

            if (ranges == null) {
                // Exception handler's index variable has no recorded ranges
                badOffsets.add(instructionOffset);
            } else {
                // Look up for a range which starts right at the next offset of the instruction
                LocalRange targetRange = null;
                Iterator i = ranges.iterator();

                while (i.hasNext()) {
                    LocalRange range = (LocalRange) i.next();

                    if (range.start == (offset + 1)) {
                        targetRange = range;
                        break;
                    }
                }

                if (targetRange == null) {
                    badOffsets.add(instructionOffset);
                } else {
                    // Check if variable is read
                    SortedMap subMap = loadIndexes.subMap(targetRange.start, targetRange.end);

                    if (!subMap.containsValue(index)) { // Not read
                        badOffsets.add(instructionOffset);
                    }
                }
            }
        }
    }
}
