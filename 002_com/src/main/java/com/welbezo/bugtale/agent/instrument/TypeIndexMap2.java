/*
 * Maps each FrameTypeCode, stored at index code - 1, to the case numbers switched on in
 * MethodFrameDescriptor: long 1, double 2, boolean through int 3 to 7, float 8, reference 9, void
 * 10.
 */
package com.welbezo.bugtale.agent.instrument;

/**
 * Lookup table mapping each {@link FrameTypeCode} (at index code - 1) to the case number
 * used by the switches in {@link MethodFrameDescriptor}.
 */
final class TypeIndexMap2 {
    /**
     * The length comes from getCodes, so each code 1 to 10 has an entry; a code left unassigned
     * stays 0 and reaches the switches' default branch.
     */
    static final int[] typeIndexes = new int[FrameTypeCode.getCodes().length];

    static {
        // Each store has its own try, so a NoSuchFieldError on one constant leaves the other
        // entries set and that entry at 0.
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.LONG - 1] = 1;
        } catch (NoSuchFieldError typeIndex1) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.DOUBLE - 1] = 2;
        } catch (NoSuchFieldError typeIndex2) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.BOOLEAN - 1] = 3;
        } catch (NoSuchFieldError fieldError) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.BYTE - 1] = 4;
        } catch (NoSuchFieldError typeIndex2) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.CHAR - 1] = 5;
        } catch (NoSuchFieldError typeIndex3) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.SHORT - 1] = 6;
        } catch (NoSuchFieldError fieldError) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.INT - 1] = 7;
        } catch (NoSuchFieldError typeIndex4) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.FLOAT - 1] = 8;
        } catch (NoSuchFieldError typeIndex5) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.OBJECT - 1] = 9;
        } catch (NoSuchFieldError typeIndex6) {
        }
        try {
            TypeIndexMap2.typeIndexes[FrameTypeCode.VOID - 1] = 10;
        } catch (NoSuchFieldError typeIndex7) {
        }
    }
}
