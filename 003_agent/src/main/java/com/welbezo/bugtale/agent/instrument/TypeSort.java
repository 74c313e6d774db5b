/*
 * Numbers type sorts from 1 (VOID) to 10 (OBJECT); SortTypeMap and MethodSignature subtract one
 * from these values to index their tables.
 */
package com.welbezo.bugtale.agent.instrument;

public final class TypeSort
{
    public static final int VOID = 1;
    public static final int BOOLEAN = 2;
    public static final int BYTE = 3;
    public static final int CHAR = 4;
    public static final int SHORT = 5;
    public static final int INT = 6;
    public static final int FLOAT = 7;
    public static final int LONG = 8;
    public static final int DOUBLE = 9;
    public static final int OBJECT = 10;
    private static final int[] sortValues = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    public static int[] copyValues()
    {
        // Returns a clone, so callers cannot alter the shared array; SortTypeMap uses only its
        // length.
        return (int[])sortValues.clone();
    }
}
