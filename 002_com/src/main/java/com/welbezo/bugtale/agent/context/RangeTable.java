package com.welbezo.bugtale.agent.context;

/**
 * Instruction ranges (start, end pairs) instrumented in one method.
 */
public class RangeTable {
    public final String name;
    public final String desc;
    private int[] pairs = new int[8];
    private int size;

    public RangeTable(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public void addPair(int start, int end) {
        if (size + 2 > pairs.length) {
            int[] grown = new int[pairs.length * 2];
            System.arraycopy(pairs, 0, grown, 0, size);
            pairs = grown;
        }
        pairs[size++] = start;
        pairs[size++] = end;
    }
}
