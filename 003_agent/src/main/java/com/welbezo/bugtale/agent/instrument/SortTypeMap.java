/*
 * Builds, once at class load, a table indexed by TypeSort value minus one, whose entries
 * MethodSignature switches on: 1 long, 2 double, 3 to 7 the int-like sorts, 8 float, 9 object, 10
 * void.
 */
package com.welbezo.bugtale.agent.instrument;

/**
 * Maps a TypeSort value (minus one) to the category used when loading or describing a local.
 */
public final class SortTypeMap
{
    /**
     * Sized by TypeSort's value count, so every sort from 1 to 10 has an entry; any entry left
     * unassigned stays 0.
     */
    public static final int[] sortToFrameType = new int[TypeSort.copyValues().length];

    static {
        try {
            // Each assignment has its own try, so a NoSuchFieldError leaves only that entry at 0
            // and the rest still fill. Example: LONG is 8, so entry 7 becomes 1.
            sortToFrameType[(TypeSort.LONG - 1)] = 1;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.DOUBLE - 1)] = 2;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.BOOLEAN - 1)] = 3;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.BYTE - 1)] = 4;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.CHAR - 1)] = 5;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.SHORT - 1)] = 6;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.INT - 1)] = 7;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.FLOAT - 1)] = 8;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.OBJECT - 1)] = 9;
        } catch (NoSuchFieldError ignored) { }

        try {
            sortToFrameType[(TypeSort.VOID - 1)] = 10;
        } catch (NoSuchFieldError ignored) { }
    }
}
