/*
 * Describes one field by its name, type descriptor, static flag and memory offset. Field lists are
 * sorted by offset, then name, then descriptor before they are compared pair by pair.
 */
package com.welbezo.bugtale.agent.fields;

public class FieldInfo implements Comparable {

    private final String name;
    private final String descriptor;
    private final boolean staticFlag;
    private final long offset;

    public FieldInfo(String name, String descriptor, boolean staticFlag, long offset) {
        this.name = name;
        this.descriptor = descriptor;
        this.staticFlag = staticFlag;
        this.offset = offset;
    }

    /**
     * The sign tells whether this field lies before (negative), at (zero) or after (positive) the
     * other one; the long difference is narrowed to int.
     */
    public int order(FieldInfo other) {
        return (int)(this.offset -other.offset);
    }


    /**
     * staticFlag takes no part in this order, so two entries can compare as 0 and still be
     * unequal.
     */
    public int compareTo(FieldInfo o) {

        int i;

        if (0 != (i = (int)(offset - o.offset)))
            return i;

        if (0 != (i = name.compareTo(o.name)))
            return i;

        if (0 != (i = descriptor.compareTo(o.descriptor)))
            return i;

        return i;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other == null || !(other instanceof FieldInfo))
            return false;

        FieldInfo otherF = (FieldInfo)other;

        if (offset != otherF.offset || staticFlag != otherF.staticFlag)
            return false;

        if  (!name.equals(otherF.name) || !descriptor.equals(otherF.descriptor))
            return false;

        return true;
    }

    /**
     * Uses only the offset, which equals also checks, so equal entries always hash alike.
     */
    @Override
    public int hashCode() {
        return (int)offset;
    }


    /**
     * Raw Comparable bridge; an argument that is not a FieldInfo throws ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return compareTo((FieldInfo)other);
    }
}
