package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Holds the method signature components (access flags, name, owner, descriptor)
 * and the parsed argument type list.
 *
 * <p>For instance methods the owner type is the first argument entry.
 * {@link #toString()} returns the descriptor.</p>
 *
 * @see StandardFrame
 */
public final class MethodFrameDescriptor {
    /**
     * Ordered list of argument type entries, one per parameter.
     * Each entry is an {@link IndexedName} of (descriptor substring, null, type code).
     */
    public final ArrayList argumentTypes;

    /**
     * Number of JVM local variable slots taken by the arguments, including
     * {@code this} for instance methods; long and double count twice.
     */
    public final int maxLocals;

    private final int access;

    private final String name;

    private final String owner;

    private final String descriptor;

    public MethodFrameDescriptor(int access, String name, String owner, String descriptor) {
        this.access = access;
        this.name = name;
        this.owner = owner;
        this.descriptor = descriptor;
        this.argumentTypes = new ArrayList();
        this.parseArguments();
        this.maxLocals = this.countSlots();
    }

    /**
     * Parse the method descriptor into {@code argumentTypes}.
     *
     * @return an entry for the return type
     */
    private IndexedName parseArguments() {
        boolean bl = false;
        boolean bl2 = false;
        boolean bl3 = false;
        String string = "";
        int n = FrameTypeCode.VOID;
        if ((this.access & Opcodes.ACC_STATIC) == 0) {
            bl = true;
            string = "L" + this.owner + ";";
            n = FrameTypeCode.OBJECT;
        }

        char[] arrc;
        int n2 = (arrc = this.descriptor.toCharArray()).length;
        for (int i = 0; i < n2; ++i) {
            char c;
            if ((c = arrc[i]) == '(') continue;
            if (bl3) {
                string = string + c;
                if (c == ';') {
                    bl3 = false;
                }
                continue;
            }
            if (bl2) {
                string = string + c;
                if (c != '[') {
                    bl2 = false;
                }
                if (c == 'L') {
                    bl3 = true;
                }
                continue;
            }
            if (bl) {
                this.argumentTypes.add(new IndexedName(string, null, n));
            }
            string = new StringBuilder().append(c).toString();
            bl = true;
            switch (c) {
                case 'Z':
                    n = FrameTypeCode.BOOLEAN;
                    break;
                case 'B':
                    n = FrameTypeCode.BYTE;
                    break;
                case 'C':
                    n = FrameTypeCode.CHAR;
                    break;
                case 'S':
                    n = FrameTypeCode.SHORT;
                    break;
                case 'I':
                    n = FrameTypeCode.INT;
                    break;
                case 'F':
                    n = FrameTypeCode.FLOAT;
                    break;
                case 'J':
                    n = FrameTypeCode.LONG;
                    break;
                case 'D':
                    n = FrameTypeCode.DOUBLE;
                    break;
                case 'V':
                    n = FrameTypeCode.VOID;
                    break;
                case '[':
                    n = FrameTypeCode.OBJECT;
                    bl2 = true;
                    break;
                case 'L':
                    n = FrameTypeCode.OBJECT;
                    bl3 = true;
                    break;
                case ')':
                    string = "";
                    bl = false;
                    break;
                default:
                    bl = false;
                    System.out.println("Error - unknown type: " + c);
            }
        }
        return new IndexedName(string, null, n);
    }

    /**
     * Count the total number of JVM local variable slots needed for the arguments.
     * {@link FrameTypeCode#LONG}/{@link FrameTypeCode#DOUBLE} take 2 slots.
     * The instance
     * {@code this} parameter is already included in {@code argumentTypes}
     * from {@link #parseArguments()}.
     *
     * @return total local slot count
     */
    private int countSlots() {
        int n = 0;
        for (int i = 0; i < this.argumentTypes.size(); ++i) {
            IndexedName indexedName = (IndexedName) this.argumentTypes.get(i);
            switch (TypeIndexMap2.typeIndexes[indexedName.index - 1]) {
                case 1:
                case 2:
                    ++n;
                    break;
                default:
                    break;
            }
            ++n;
        }
        return n;
    }

    /**
     * Write one {@link Opcodes} frame type (or internal class name) per argument into {@code types}.
     *
     * @param types    output array, one entry per argument
     * @param hasIndex if {@code false}, the first entry is set to {@link Opcodes#UNINITIALIZED_THIS}
     * @return the number of entries written
     */
    private int fillTypes(Object[] types, boolean hasIndex) {
        int n = 0;
        ListIterator listIterator = this.argumentTypes.listIterator();
        while (listIterator.hasNext()) {
            IndexedName indexedName;
            IndexedName indexedName2 = indexedName = (IndexedName) listIterator.next();
            switch (TypeIndexMap2.typeIndexes[indexedName2.index - 1]) {
                case 1:
                    types[n] = Opcodes.LONG;
                    break;
                case 2:
                    types[n] = Opcodes.DOUBLE;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    types[n] = Opcodes.INTEGER;
                    break;
                case 8:
                    types[n] = Opcodes.FLOAT;
                    break;
                case 9:
                    String string;
                    types[n] = string = indexedName.owner.charAt(0) == '[' ? indexedName.owner : indexedName.owner.substring(1, indexedName.owner.length() - 1);
                    break;
                default:
                    break;
            }
            ++n;
        }
        if (!hasIndex) {
            types[0] = Opcodes.UNINITIALIZED_THIS;
        }
        return n;
    }

    /**
     * Build the frame types array for the arguments, one entry per argument.
     *
     * @param hasIndex if {@code false}, the first entry is {@link Opcodes#UNINITIALIZED_THIS}
     * @return the initial frame types array
     */
    public final Object[] toFrameTypes(boolean hasIndex) {
        Object[] arr = new Object[this.argumentTypes.size()];
        this.fillTypes(arr, hasIndex);
        return arr;
    }

    @Override
    public final String toString() {
        return this.descriptor;
    }

    public final int getAccess() {
        return this.access;
    }

    public final String getName() {
        return this.name;
    }

    public final String getOwner() {
        return this.owner;
    }

    public final String getDesc() {
        return this.descriptor;
    }
}
