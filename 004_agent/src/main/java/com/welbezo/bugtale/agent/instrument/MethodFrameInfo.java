/*
 * Assigns a method's local variables to fields of typed frame holder objects. Each type getter
 * maps a JVM local index to one LocalSlotWriter and reuses it on later lookups. A new writer takes
 * the next free field of the current holder of that type; when that holder is full, a new holder
 * is appended to values and becomes current. Leaf frames start from templates of all five types,
 * while other frames have templates only for int and object values.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.frames.v2.DoubleLocals;
import com.welbezo.bugtale.agent.frames.v2.FloatLocals;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.frames.v2.IntLocals;
import com.welbezo.bugtale.agent.frames.v2.LeafFrame;
import com.welbezo.bugtale.agent.frames.v2.LongLocals;
import com.welbezo.bugtale.agent.frames.v2.ObjectLocals;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;

public final class MethodFrameInfo {

    private final String name;
    private final String descriptor;
    public final MethodInfo methodKey;
    public final int id;
    private final ArrayList intLocals;
    private final ArrayList floatLocals;
    private final ArrayList longLocals;
    private final ArrayList doubleLocals;
    private final ArrayList objectLocals;
    /**
     * Holders created after construction, in creation order; each holder's index is its position
     * here, and LocalEntry reverses that order when the table is registered.
     */
    public final ArrayList values;
    public final LocalsTable locals;
    public final Label startLabel;
    final ClassVersion classVersion;
    public final int localSize;
    private FrameValue currentInt;
    private FrameValue currentFloat;
    private FrameValue currentLong;
    private FrameValue currentDouble;
    private FrameValue currentObject;
    /**
     * Templates carry negative indices, -2 for leaf frames and -1 for others, which keeps them
     * apart from the non-negative positions in values; they are never added to values.
     */
    public FrameValue intTemplate;
    public FrameValue objectTemplate;
    public FrameValue longTemplate;
    public FrameValue floatTemplate;
    public FrameValue doubleTemplate;
    public int localIndex;
    /**
     * Number of slots created per type, in the order int, float, long, double, object, matching
     * the typeIndex arguments below; only toString reads it.
     */
    private int[] slotCounts;
    public boolean hasLocals;
    public final boolean isLeaf;
    public final boolean skipLocalVars;
    public final boolean compactFrame;

    public MethodFrameInfo(int access, String owner, String name, String descriptor, int id, ClassVersion classVersion, int localSize, boolean isLeaf, boolean skipLocalVars, boolean compactFrame) {
        this.name = name;
        this.descriptor = descriptor;
        this.methodKey = new MethodInfo(access, name, owner, descriptor);
        this.id = id;
        this.intLocals = new ArrayList();
        this.floatLocals = new ArrayList();
        this.longLocals = new ArrayList();
        this.doubleLocals = new ArrayList();
        this.objectLocals = new ArrayList();
        this.values = new ArrayList();
        this.locals = new LocalsTable(this);
        this.startLabel = new Label();
        if(isLeaf) {
            this.intTemplate = new FrameValue(LeafFrame.INT_TYPE, -2, this.startLabel);
            this.objectTemplate = new FrameValue(LeafFrame.OBJECT_TYPE, -2, this.startLabel);
            this.longTemplate = new FrameValue(LeafFrame.LONG_TYPE, -2, this.startLabel);
            this.floatTemplate = new FrameValue(LeafFrame.FLOAT_TYPE, -2, this.startLabel);
            this.doubleTemplate = new FrameValue(LeafFrame.DOUBLE_TYPE, -2, this.startLabel);
        } else {
            this.intTemplate = new FrameValue(F.INT_TYPE, -1, this.startLabel);
            this.objectTemplate = new FrameValue(F.OBJECT_TYPE, -1, this.startLabel);
        }
        this.currentInt = intTemplate;
        this.currentObject = objectTemplate;
        this.currentLong = longTemplate;
        this.currentFloat = floatTemplate;
        this.currentDouble = doubleTemplate;
        this.slotCounts = new int[5];
        this.classVersion = classVersion;
        this.localSize=localSize;
        this.isLeaf=isLeaf;
        this.skipLocalVars=skipLocalVars;
        this.compactFrame=compactFrame;
        this.hasLocals=!skipLocalVars;
    }

    public final LocalSlotWriter getIntSlot(int index) {
        return this.findOrCreateSlot(index, this.intLocals, this.currentInt, IntLocals.TYPE, 0);
    }

    public final LocalSlotWriter getFloatSlot(int index) {
        return this.findOrCreateSlot(index, this.floatLocals, this.currentFloat, FloatLocals.TYPE, 1);
    }

    public final LocalSlotWriter getLongSlot(int index) {
        return this.findOrCreateSlot(index, this.longLocals, this.currentLong, LongLocals.TYPE, 2);
    }

    public final LocalSlotWriter getDoubleSlot(int index) {
        return this.findOrCreateSlot(index, this.doubleLocals, this.currentDouble, DoubleLocals.TYPE, 3);
    }

    public final LocalSlotWriter getObjectSlot(int index) {
        return this.findOrCreateSlot(index, this.objectLocals, this.currentObject, ObjectLocals.TYPE, 4);
    }

    private LocalSlotWriter findOrCreateSlot(int index, ArrayList list, FrameValue current, FrameType type, int typeIndex) {
        // Pads the list with nulls up to index, so index must not be negative; for example, index
        // 3 on an empty list leaves four entries.
        for(int i = list.size(); i <= index; ++i) {
            list.add(null);
        }

        FrameValue frameValue;
        // Non-leaf frames have no current holder for long, float or double, so the first slot of
        // those types creates one.
        if((frameValue = current) == null) {
            frameValue = this.newFrameValue(type);
        }

        LocalSlotWriter slot;
        if ((slot = (LocalSlotWriter)list.get(index)) == null) {
            int allocIndex;
            // allocate returns -1 once the holder has handed out type.limit fields. A non-leaf
            // frame then opens a fresh holder, while a leaf frame returns null, which makes
            // LocalsTable.addEntry skip the variable.
            if ((allocIndex = frameValue.allocate()) == -1) {
                // leaf frames cannot grow beyond their fixed fields
                if(this.isLeaf) return null;
                frameValue = this.newFrameValue(type);
                allocIndex = frameValue.allocate();
            }

            slot = new LocalSlotWriter(frameValue, index, allocIndex);
            list.set(index, slot);
            final int[] counts = this.slotCounts;
            // Counted only for new slots, so repeated lookups of the same index do not inflate the
            // toString totals.
            ++counts[typeIndex];
        }

        return slot;
    }

    private FrameValue newFrameValue(FrameType type) {
        FrameValue newValue = new FrameValue(type, this.values.size());
        this.values.add(newValue);

        // The new holder becomes current for its type by the first character of the type's
        // descriptor; any other descriptor leaves it non-current, so the next call creates yet
        // another holder.
        switch(type.descriptor.charAt(0)) {
            case 'D':
                return this.currentDouble = newValue;
            default:
                return newValue;
            case 'F':
                return this.currentFloat = newValue;
            case 'I':
                return this.currentInt = newValue;
            case 'J':
                return this.currentLong = newValue;
            case 'L':
                return this.currentObject = newValue;
        }
    }

    public final String getKey() {
        return keyOf(this.name, this.descriptor);
    }

    /**
     * Joins name and descriptor with "##"; for example, keyOf("run", "()V") gives "run##()V".
     */
    public static String keyOf(final String header, final String descriptor) {
        return header + "##" + descriptor;
    }

    @Override
    public final String toString() {
        String prefix=this.isLeaf?"LeafFrame":"F";
        // Here L counts long slots and O counts object slots.
        return prefix + " contents: [I: " + this.slotCounts[0] + "] [F: " + this.slotCounts[1] + "] [L: " + this.slotCounts[2] + "] [D: " + this.slotCounts[3] + "] [O: " + this.slotCounts[4] + "]";
    }

}
