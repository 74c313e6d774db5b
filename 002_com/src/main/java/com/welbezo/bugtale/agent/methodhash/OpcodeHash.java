/*
 * Holds one opcode record: an occurrence count, an opcode and a size, all fixed at construction.
 * String and long parameters are collected in the mutable lists returned by stringParams and
 * primitiveParams. packParams then copies those lists into the arrays returned by the array
 * getters. Before the first pack the arrays are empty, and values added afterwards reach them only
 * when packParams runs again.
 */
package com.welbezo.bugtale.agent.methodhash;

import java.util.ArrayList;
import java.util.List;

/**
 * OpcodeHash - Mutable parameter accumulator for a single opcode hash record.
 */
public class OpcodeHash {

    private final int occurrences;
    private final int opcode;
    private final int size;
    private final List stringParamList;
    private final List primitiveParamList;
    private String[] stringParamArray;
    private long[] primitiveParamArray;

    public OpcodeHash(int occurrences, int opcode, int size) {
        this.occurrences = occurrences;
        this.opcode = opcode;
        this.size = size;
        this.stringParamList = new ArrayList();
        this.primitiveParamList = new ArrayList();
        this.stringParamArray = new String[0];
        this.primitiveParamArray = new long[0];
    }

    public int numOccurrences() {
        return occurrences;
    }

    public int opcode() {
        return opcode;
    }

    public int size() {
        return size;
    }

    public List stringParams() {
        return stringParamList;
    }

    public List primitiveParams() {
        return primitiveParamList;
    }

    public String[] stringParamsArray() {
        return stringParamArray;
    }

    public long[] primitiveParamsArray() {
        return primitiveParamArray;
    }

    // Copy the collected parameter lists into their array forms
    public void packParams() {
        stringParamArray = new String[stringParamList.size()];
        stringParamList.toArray(stringParamArray);
        primitiveParamArray = new long[primitiveParamList.size()];
        int idx = 0;
        // The primitive list must hold only Long values: any other element type throws
        // ClassCastException, and a null element throws NullPointerException on unboxing.
        for (Long l : (List<Long>) primitiveParamList) {
            primitiveParamArray[idx++] = l;
        }
    }
}
