/*
 * Builds the table of debug local variables for one method and binds each variable to a frame
 * slot. Callers advance a running position, record label positions with visitLabel, then report
 * each variable with addEntry. A variable whose JVM index and value kind already have a slot
 * reuses it; otherwise MethodFrameInfo supplies a new one. registerTable flattens the entries into
 * an int array and a name array and hands them to the registry chosen by configuration.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.exceptiontrack.FrameIndexRegistry;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocalsTable {

    private final MethodFrameInfo frame;
    /**
     * Maps a JVM local index to a map from value-kind key ("I", a D, F or J descriptor,
     * "Ljava/lang/Object;" or "N/A") to the LocalSlotWriter bound to that index and kind.
     */
    public final HashMap entriesByIndex;
    private final HashMap labelPositions;
    private final ArrayList entries;
    private int maxLocals;
    /**
     * Starts at -1, so a label recorded before the first advance gets position -1, which
     * appendEntry treats as an unknown start.
     */
    private int position;

    public LocalsTable(MethodFrameInfo info) {
        this.frame = info;
        this.entriesByIndex = new HashMap();
        this.labelPositions = new HashMap();
        this.entries = new ArrayList();
        this.maxLocals = 0;
        this.position = -1;
    }

    public final LocalSlotWriter findSlot(int index, String key) {
        HashMap slots;
        return (slots = (HashMap)this.entriesByIndex.get(index)) == null?null:(LocalSlotWriter)slots.get(key);
    }

    public final void advance() {
        this.position++;
    }

    public final void visitLabel(Label label) {
        this.labelPositions.put(label.getUniqueId(), this.position);
    }

    public final void addEntry(String name, String descriptor, Label start, Label end, int index) {
        // maxLocals is raised even when locals are discarded or skipped below.
        this.maxLocals = Math.max(this.maxLocals, index);
        if(!this.frame.classVersion.shouldDiscardLocals() && !this.frame.skipLocalVars) {
            Integer slotKey = index;
            HashMap slots;
            String key;
            // All int-like types share the key "I" and all references and arrays share one object
            // key, so int i and boolean b reusing index 2 bind to the same slot writer.
            switch(descriptor.charAt(0)) {
                case 'B':
                case 'C':
                case 'I':
                case 'S':
                case 'Z':
                    key="I";
                    break;
                case 'D':
                case 'F':
                case 'J':
                    key=descriptor;
                    break;
                case 'L':
                case '[':
                    key = "Ljava/lang/Object;";
                    break;
                default:
                    key = "N/A";
            }
            if((slots = (HashMap)this.entriesByIndex.get(slotKey)) == null) {
                slots = new HashMap();
                this.entriesByIndex.put(slotKey, slots);
            } else {
                LocalSlotWriter existing;
                // A later variable of the same kind at the same index only adds another entry with
                // its own name and scope.
                if((existing = (LocalSlotWriter)slots.get(key)) != null) {
                    this.appendEntry(existing, name, descriptor, start, end, index);
                    return;
                }
            }
            LocalSlotWriter slot;
            switch(descriptor.charAt(0)) {
                case 'B':
                case 'C':
                case 'I':
                case 'S':
                case 'Z':
                    slot = this.frame.getIntSlot(index);
                    break;
                case 'D':
                    slot = this.frame.getDoubleSlot(index);
                    break;
                case 'F':
                    slot = this.frame.getFloatSlot(index);
                    break;
                case 'J':
                    slot = this.frame.getLongSlot(index);
                    break;
                case 'L':
                case '[':
                    slot = this.frame.getObjectSlot(index);
                    break;
                default:
                    slot = null;
            }
            // Null here means an unsupported descriptor or a full leaf frame; the variable gets no
            // entry, though the empty slots map created for its index stays.
            if(slot == null) return;
            slots.put(key, slot);
            this.appendEntry(slot, name, descriptor, start, end, index);

        }
    }

    public final void updateMaxLocals(int value) {
        this.maxLocals = Math.max(value, this.maxLocals);
    }

    private void appendEntry(LocalSlotWriter slot, String name, String descriptor, Label start, Label end, int index) {
        // Both labels must have been recorded by visitLabel before addEntry, since a missing
        // position cannot be unboxed.
        int startPosition = (Integer)this.labelPositions.get(start.getUniqueId());
        int endPosition = (Integer)this.labelPositions.get(end.getUniqueId());
        // Positions shift by one, so a start at 3 and an end at 7 become (4, 8). A start of -1
        // stays -1 and forces the end to -2, and an end of 0 is left at 0.
        if(startPosition >= 0) ++startPosition;
        else endPosition = -2;
        if(endPosition > 0) ++endPosition;

        byte type;
        // Type codes run 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long, 7 float, 8 double, 9
        // reference, and 0 for anything else; toString decodes the same codes.
        switch(descriptor.charAt(0)) {
            case 'B':
                type=2;
                break;
            case 'C':
                type=3;
                break;
            case 'D':
                type=8;
                break;
            case 'F':
                type=7;
                break;
            case 'I':
                type=5;
                break;
            case 'J':
                type=6;
                break;
            case 'L':
            case '[':
                type=9;
                break;
            case 'S':
                type=4;
                break;
            case 'Z':
                type=1;
                break;
            default:
                type=0;
        }
        this.entries.add(new LocalEntry(index, name, type, startPosition, endPosition, slot.frameValue, slot.fieldOffset));
    }

    public final void registerTable(int id, int flags) {
        // values.size() is read at registration because internalIndex reverses holder order
        // against it, so every slot must be allocated before this call; with three holders, the
        // one at index 0 gets list index 2.
        int size = this.frame.values.size();
        String[] nameArray = new String[this.entries.size()];
        int[] intArray = new int[this.entries.size() * 5];
        int index = 0;

        // five ints per entry: index, internal index, type, start, end
        for(Object o : this.entries) {
            LocalEntry entry = (LocalEntry)o;
            int entryIndex = index++;
            int offset = entryIndex * 5;
            intArray[offset] = entry.index;
            intArray[offset+1] = entry.internalIndex(size);
            intArray[offset+2] = entry.type;
            intArray[offset+3] = entry.start;
            intArray[offset+4] = entry.end;
            nameArray[entryIndex] = entry.name;
        }

        // With the eNC setting the table goes to Frame.rLT, otherwise to FrameIndexRegistry; both
        // receive the same arrays, id and flags.
        if(TT.config.enableNullCheck){
            F.rLT(id, intArray, nameArray, flags);
        } else FrameIndexRegistry.registerLocalsTable(id, intArray, nameArray, flags);
    }

    @Override
    public final String toString() {
        int size;
        StringBuilder sb;
        (sb = new StringBuilder()).append("-----------------------------------------------------------\n");
        sb.append("Locals Table: (");
        sb.append(this.frame.methodKey.owner);
        sb.append('.');
        sb.append(this.frame.getKey());
        sb.append(", ");
        sb.append(this.frame.id);
        sb.append(")\n");
        sb.append("-----------------------------------------------------------\n");
        size = this.frame.values.size();
        for(Object localObj : this.entries) {
            LocalEntry local = (LocalEntry)localObj;
            int listIndex;
            // This is the same list index that forms the upper part of LocalEntry.internalIndex.
            listIndex = local.frameValue.index < 0 ?
                    local.frameValue.index :
                    size - 1 - local.frameValue.index;

            StringBuilder builder;
            (builder = new StringBuilder(">\tLocal Index: ")).append(local.index);
            builder.append("\n\tName: ");
            builder.append(local.name);
            builder.append("\n\tInternal Index: ");
            builder.append(local.internalIndex(size));
            builder.append("\n\tType: ");
            String typeDescription;
            switch(local.type) {
                case 0:
                    typeDescription = "[UNKNOWN]";
                    break;
                case 1:
                    typeDescription = "boolean";
                    break;
                case 2:
                    typeDescription = "byte";
                    break;
                case 3:
                    typeDescription = "char";
                    break;
                case 4:
                    typeDescription = "short";
                    break;
                case 5:
                    typeDescription = "int";
                    break;
                case 6:
                    typeDescription = "long";
                    break;
                case 7:
                    typeDescription = "float";
                    break;
                case 8:
                    typeDescription = "double";
                    break;
                case 9:
                    typeDescription = "java.lang.Object";
                    break;
                default:
                    typeDescription = "[ERROR]";
            }
            builder.append(typeDescription);
            builder.append("\n\tScope: (");
            builder.append(local.start);
            builder.append(", ");
            builder.append(local.end);
            builder.append(")\n\tList Index: ");
            builder.append(listIndex);
            builder.append("\n\tField Index: ");
            builder.append(local.fieldIndex);
            builder.append('\n');
            sb.append(builder.toString());
        }



        sb.append("-------------------------------");
        return sb.toString();
    }
}
