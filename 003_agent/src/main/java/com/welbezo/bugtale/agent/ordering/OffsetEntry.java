package com.welbezo.bugtale.agent.ordering;

/**
 * OffsetEntry.
 */
public class OffsetEntry implements Comparable<OffsetEntry> {

    /**
     * Entry name.
     */
    private final String name;

    /**
     * Entry value.
     */
    private final String value;

    /**
     * Entry flag.
     */
    private final boolean flag;

    /**
     * Offset value.
     */
    private final long offset;

    /**
     * OffsetEntry.
     * <p>
     * Holds a named entry ordered by its offset.
     *
     * @param name   entry name.
     * @param value  entry value.
     * @param flag   entry flag.
     * @param offset entry offset.
     */
    public OffsetEntry(String name, String value, boolean flag, long offset) {
        this.name = name;
        this.value = value;
        this.flag = flag;
        this.offset = offset;
    }

    public int order(OffsetEntry v) {
        return (int) (offset - v.offset);
    }

    @Override
    public int compareTo(OffsetEntry a) {
        int res = 0;
        if ((res = (int) (offset - a.offset)) != 0) return res;
        if ((res = name.compareTo(a.name)) != 0) return res;
        if ((res = value.compareTo(a.value)) != 0) return res;
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof OffsetEntry)) return false;
        OffsetEntry v = (OffsetEntry) o;
        if (offset != v.offset || flag != v.flag || !name.equals(v.name) || !value.equals(v.value))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (int) offset;
    }

}
