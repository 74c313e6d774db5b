/*
 * Parses a method descriptor into per-argument type records and uses them to emit argument loads
 * and stack-map frame locals. The constructor fills argTypes, keeps the return type and sums slot
 * widths. emitLoadArgs and fillLocalTypes walk argTypes in the same order, receiver first when
 * present.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class MethodInfo {
    /**
     * Receiver first for instance methods, then parameters in descriptor order.
     */
    public final ArrayList argTypes;
    public final int access;
    public final String name;
    public final String owner;
    public final String descriptor;
    /**
     * The return type parsed after ')', such as V with sort 1.
     */
    public final ArgType argFrame;
    public final int maxLocals;

    public MethodInfo(int access, String name, String owner, String descriptor) {
        this.access = access;
        this.name = name;
        this.owner = owner;
        this.descriptor = descriptor;
        this.argTypes = new ArrayList();
        // parseArgFrame must run first because countSlots sums over the argTypes it fills.
        this.argFrame = parseArgFrame();
        this.maxLocals = countSlots();
    }

    // Collects the receiver and argument types into argTypes; returns the return type.
    private ArgType parseArgFrame() {
        // Each type is added only when the next one begins, so desc2/sort2 hold the pending type;
        // state2 marks an L...; name, state the character after '['. Example: instance method of
        // a/B with (IJ)V adds La/B; (10), I (6), J (8) and returns V (1).
        int sort = 1;
        String desc = "";
        int obj = (this.access & 8) == 0 ? 1 : 0;
        if (obj != 0) {
            desc = "L" + this.owner + ";";
            sort = 10;
        }
        char[] chars = this.descriptor.toCharArray();
        int state = 0;
        int obj2 = obj;
        int sort2 = sort;
        String desc2 = desc;
        int state2 = 0;
        for (char c : chars) {
            if (c != '(') {
                if (state2 != 0) {
                    desc2 = desc2 + c;
                    state2 = c != ';' ? 1 : 0;
                } else if (state != 0) {
                    desc2 = desc2 + c;
                    state2 = c == 'L' ? 1 : 0;
                    state = c == '[' ? 1 : 0;
                } else {
                    if (obj2 != 0) {
                        this.argTypes.add(new ArgType(desc2, null, sort2));
                    }
                    desc2 = "" + c;
                    obj2 = 1;
                    switch (c) {
                        case ')':
                            desc2 = "";
                            // After ')' nothing is flushed again, so the return type never enters
                            // argTypes.
                            obj2 = 0;
                            break;
                        case 'Z':
                            sort2 = 2;
                            break;
                        case 'C':
                            sort2 = 4;
                            break;
                        case 'B':
                            sort2 = 3;
                            break;
                        case 'S':
                            sort2 = 5;
                            break;
                        case 'I':
                            sort2 = 6;
                            break;
                        case 'F':
                            sort2 = 7;
                            break;
                        case 'J':
                            sort2 = 8;
                            break;
                        case 'D':
                            sort2 = 9;
                            break;
                        case 'L':
                            sort2 = 10;
                            state2 = 1;
                            break;
                        case '[':
                            sort2 = 10;
                            state = 1;
                            break;
                        case 'V':
                            sort2 = 1;
                            break;
                        default:
                            // An unrecognised character is printed and not recorded as a type.
                            obj2 = 0;
                            System.out.println("Error - unknown type: " + c);
                            break;
                    }
                }
            }
        }
        return new ArgType(desc2, null, sort2);
    }

    private int countSlots() {
        int result = 0;
        for (int i = 0; i < this.argTypes.size(); i++) {
            // Long and double take two slots; the example above gives 1 + 1 + 2 = 4.
            switch (((ArgType) this.argTypes.get(i)).sort) {
                case 8:
                case 9:
                    result++;
                    break;
            }
            result++;
        }
        return result;
    }

    /**
     * Uses ILOAD for boolean through int, then FLOAD, LLOAD, DLOAD or ALOAD, stepping two slots
     * for long and double; returns maxLocals.
     */
    public final int emitLoadArgs(MethodVisitor mv) {
        int pos = 0;
        Iterator it = this.argTypes.iterator();
        while (it.hasNext()) {
            switch (((ArgType) it.next()).sort) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    mv.visitVarInsn(21, pos);
                    break;
                case 7:
                    mv.visitVarInsn(23, pos);
                    break;
                case 8:
                    mv.visitVarInsn(22, pos);
                    pos++;
                    break;
                case 9:
                    mv.visitVarInsn(24, pos);
                    pos++;
                    break;
                case 10:
                    mv.visitVarInsn(25, pos);
                    break;
                default:
                    mv.visitVarInsn(25, pos);
                    break;
            }
            pos++;
        }
        return pos;
    }

    /**
     * One entry per argument, since ASM frames give long and double one element each: a/B with
     * (IJ)V yields a/B, INTEGER, LONG and returns 3, not 4. The array needs argTypes.size()
     * entries.
     */
    public final int fillLocalTypes(Object[] locals, boolean thisInitialized) {
        int pos = 0;
        ListIterator it = this.argTypes.listIterator();
        while (it.hasNext()) {
            ArgType type = (ArgType) it.next();
            switch (type.sort) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    locals[pos] = Opcodes.INTEGER;
                    break;
                case 7:
                    locals[pos] = Opcodes.FLOAT;
                    break;
                case 8:
                    locals[pos] = Opcodes.LONG;
                    break;
                case 9:
                    locals[pos] = Opcodes.DOUBLE;
                    break;
                case 10:
                    String desc = type.descriptor;
                    locals[pos] = desc.charAt(0) == '[' ? desc : desc.substring(1, desc.length() - 1);
                    break;
            }
            pos++;
        }
        if (!thisInitialized) {
            // Before the superclass constructor runs, slot 0 must be typed as uninitialized this.
            locals[0] = Opcodes.UNINITIALIZED_THIS;
        }
        return pos;
    }

    @Override
    public final String toString() {
        return this.descriptor;
    }
}
