/*
 * Builds the locals table of one instrumented method for its Frame owner. While the method is
 * scanned, advanceOffset moves a running position and visitLabel records that position for each
 * label. addLocal maps each declared local to a FrameSlotRef from the owner, shared by all locals
 * of the same slot and widened type, and turns its two labels into a scope. emitTable packs the
 * collected entries into an int array and a name array and registers them with the runtime;
 * toString prints the same data for debugging.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.tracing.tvm.M;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocalVarTable {

    private final Frame owner;
    /**
     * Maps a slot index to a map from widened type descriptor to the FrameSlotRef for that slot
     * and type.
     */
    public final HashMap entriesByIndex;
    /**
     * Maps a label's unique id to the running offset at the moment the label was visited.
     */
    private final HashMap labelOffsets;
    private final ArrayList entries;
    private int maxLocals;
    /**
     * Starts at -1, so a label visited before any advanceOffset is recorded as -1, which addEntry
     * treats as having no valid start.
     */
    private int currentOffset;

    public LocalVarTable(Frame frame) {
        owner = frame;
        entriesByIndex = new HashMap();
        labelOffsets = new HashMap();
        entries = new ArrayList();
        maxLocals = 0;
        currentOffset = -1;
    }

    public final FrameSlotRef findEntry(int localCount, String descriptor) {
        if (((HashMap) this.entriesByIndex.get(localCount)) == null) {
            return null;
        } else {
            return (FrameSlotRef) (((HashMap) this.entriesByIndex.get(localCount)).get(descriptor));
        }
    }

    public final void advanceOffset() {
        this.currentOffset += 1;
    }

    public final void visitLabel(Label label) {
        this.labelOffsets.put(label.getUniqueId(), this.currentOffset);
    }

    public final void addLocal(String name, String type, Label label1, Label label2, int idxL) {
        // maxLocals holds the largest slot index seen, not the slot count. It is updated even when
        // the local itself is skipped below.
        this.maxLocals = Math.max(this.maxLocals, idxL);
        // Nothing is recorded when the owner's class version discards locals or the owner has
        // already added its locals.
        if (!this.owner.classVersion.shouldDiscardLocals() && !this.owner.bAddedLocals) {
            HashMap idxM = (HashMap) this.entriesByIndex.get(idxL);
            String entry_type;
            // Types are widened so that locals in one slot can share a ref. Boolean, byte, char,
            // short and int all become I, every object or array becomes Ljava/lang/Object;, and
            // long, float and double keep their own descriptor.
            switch (type.charAt(0)) {
                case 'B':
                case 'C':
                case 'I':
                case 'S':
                case 'Z':
                    entry_type = "I";
                    break;
                case 'D':
                case 'F':
                case 'J':
                    entry_type = type;
                    break;
                case 'L':
                case '[':
                    entry_type = "Ljava/lang/Object;";
                    break;
                default:
                    entry_type = "N/A";
                    break;
            }
            FrameSlotRef fsr;
            // A second local with the same slot and widened type, such as a byte after an int in
            // slot 3, reuses the existing ref and only adds another table entry.
            if (idxM != null && (fsr = (FrameSlotRef) idxM.get(entry_type)) != null) {
                this.addEntry(fsr, name, type, label1, label2, idxL);
            } else {
                if (idxM == null) {
                    idxM = new HashMap();
                    this.entriesByIndex.put(idxL, idxM);
                }
                switch (type.charAt(0)) {
                    case 'B':
                    case 'C':
                    case 'I':
                    case 'S':
                    case 'Z':
                        fsr = this.owner.getIntRef(idxL);
                        break;
                    case 'D':
                        fsr = this.owner.getDoubleRef(idxL);
                        break;
                    case 'F':
                        fsr = this.owner.getFloatRef(idxL);
                        break;
                    case 'J':
                        fsr = this.owner.getLongRef(idxL);
                        break;
                    case 'L':
                    case '[':
                        fsr = this.owner.getObjectRef(idxL);
                        break;
                    default:
                        fsr = null;
                }

                // fsr is null only for an unrecognised type (entry type N/A). Such a local is left
                // out of the table, though the slot keeps the empty map created above.
                if (fsr != null) {
                    idxM.put(entry_type, fsr);
                    this.addEntry(fsr, name, type, label1, label2, idxL);
                }
            }
        }
    }

    public final void updateMaxLocals(int ml) {
        this.maxLocals = Math.max(ml, this.maxLocals);
    }

    private void addEntry(FrameSlotRef fsr, String name, String type, Label label1, Label label2, int idxL) {
        // Both labels must already have been passed to visitLabel; otherwise the missing offset
        // unboxes null and throws NullPointerException.
        int start = (Integer) this.labelOffsets.get(label1.getUniqueId());
        int end = (Integer) this.labelOffsets.get(label2.getUniqueId());
        // Recorded offsets are shifted up by one, so labels at 3 and 10 give scope (4, 11). A
        // start of -1 keeps -1 and forces end to -2.
        if (start >= 0) {
            ++start;
        } else {
            end = -2;
        }

        if (end > 0) {
            ++end;
        }

        byte variableType;
        // Type codes match the names toString prints: boolean 1, byte 2, char 3, short 4, int 5,
        // long 6, float 7, double 8, reference 9, anything else 0.
        switch (type.charAt(0)) {
            case 'B':
                variableType = 2;
                break;
            case 'C':
                variableType = 3;
                break;
            case 'D':
                variableType = 8;
                break;
            case 'F':
                variableType = 7;
                break;
            case 'I':
                variableType = 5;
                break;
            case 'J':
                variableType = 6;
                break;
            case 'L':
            case '[':
                variableType = 9;
                break;
            case 'S':
                variableType = 4;
                break;
            case 'Z':
                variableType = 1;
                break;
            default:
                variableType = 0;
                break;
        }

        this.entries.add(new LocalVarEntry(idxL, name, variableType, start, end, fsr.value, fsr.fieldIndex));
    }

    public final void emitTable(int idM, int numLine) {
        // The owner's value count is needed to turn each range offset into an index counted from
        // the end of the value list.
        int cntV = this.owner.values.size();
        String[] localNames = new String[this.entries.size()];
        // Uses five ints per entry, in the order slot, encoded index, type code, start, end. Two
        // entries give ten ints, and localNames holds the names at the matching positions.
        int[] localTable = new int[this.entries.size() * 5];
        int index = 0;

        for (LocalVarEntry entry : (ArrayList<LocalVarEntry>) this.entries) {
            localTable[index * 5] = entry.index;
            localTable[index * 5 + 1] = entry.encodeIndex(cntV);
            localTable[index * 5 + 2] = entry.type;
            localTable[index * 5 + 3] = entry.start;
            localTable[index * 5 + 4] = entry.end;
            localNames[index++] = entry.name;
        }

        // The config flag only chooses which runtime call receives the table; the arrays are the
        // same either way.
        if (ClassTransformer.CONFIG.enableNullCheck) {
            F.rLT(idM, localTable, localNames, numLine);
        } else {
            M.registerLocalsTable(idM, localTable, localNames, numLine);
        }

    }

    @Override
    public final String toString() {
        int cntV = this.owner.values.size();
        StringBuilder builder = new StringBuilder();
        builder.append("-----------------------------------------------------------\n");
        builder.append("Locals Table: (");
        builder.append(this.owner.methodSignature.owner);
        builder.append('.');
        builder.append(this.owner.getKey());
        builder.append(", ");
        builder.append(this.owner.id);
        builder.append(")\n-----------------------------------------------------------\n");

        for (LocalVarEntry entry : (ArrayList<LocalVarEntry>) this.entries) {
            // This is the same end-counted index that encodeIndex shifts left, printed before the
            // field index is packed into it.
            int listIndex = entry.range.offset < 0 ? entry.range.offset : cntV - 1 - entry.range.offset;
            builder.append(">\tLocal Index: ")
                    .append(entry.index)
                    .append("\n\tName: ")
                    .append(entry.name)
                    .append("\n\tInternal Index: ")
                    .append(entry.encodeIndex(cntV))
                    .append("\n\tType: ");
            switch(entry.type) {
                case 0:
                    builder.append("[UNKNOWN]");
                    break;
                case 1:
                    builder.append("boolean");
                    break;
                case 2:
                    builder.append("byte");
                    break;
                case 3:
                    builder.append("char");
                    break;
                case 4:
                    builder.append("short");
                    break;
                case 5:
                    builder.append("int");
                    break;
                case 6:
                    builder.append("long");
                    break;
                case 7:
                    builder.append("float");
                    break;
                case 8:
                    builder.append("double");
                    break;
                case 9:
                    builder.append("java.lang.Object");
                    break;
                default:
                    builder.append("[ERROR]");
            }

            builder.append("\n\tScope: (")
                    .append(entry.start)
                    .append(", ")
                    .append(entry.end)
                    .append(")\n\tList Index: ")
                    .append(listIndex)
                    .append("\n\tField Index: ")
                    .append(entry.fieldIndex)
                    .append('\n');
        }

        builder.append("-------------------------------");
        return builder.toString();
    }
}
