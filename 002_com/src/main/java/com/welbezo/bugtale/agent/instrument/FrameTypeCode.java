package com.welbezo.bugtale.agent.instrument;

/**
 * Integer type codes for the value types found in method descriptors.
 *
 * <p>Each constant is a unique positive integer; {@link TypeIndexMap2} is indexed by
 * code - 1.</p>
 *
 * @see MethodFrameDescriptor
 */
public final class FrameTypeCode {

    /**
     * Void type code (also the initial value while parsing a descriptor).
     */
    public static final int VOID = 1;

    /**
     * Boolean type code
     */
    public static final int BOOLEAN = 2;

    /**
     * Byte type code
     */
    public static final int BYTE = 3;

    /**
     * Char type code
     */
    public static final int CHAR = 4;

    /**
     * Short type code
     */
    public static final int SHORT = 5;

    /**
     * Int type code
     */
    public static final int INT = 6;

    /**
     * Float type code
     */
    public static final int FLOAT = 7;

    /**
     * Long type code
     */
    public static final int LONG = 8;

    /**
     * Double type code
     */
    public static final int DOUBLE = 9;

    /**
     * Reference type code
     */
    public static final int OBJECT = 10;

    private static final int[] codes = new int[]{VOID, BOOLEAN, BYTE, CHAR, SHORT, INT, FLOAT, LONG, DOUBLE, OBJECT};

    /**
     * Return a defensive copy of all defined type codes in ascending order.
     *
     * <pre>{@code
     * int[] codes = FrameTypeCode.getCodes(); // [1, 2, 3, 4, 5, 6, 7, 8, 9, 10]
     * }</pre>
     *
     * @return array of all type codes (copy is returned to prevent mutation)
     */
    public static int[] getCodes() {
        return codes.clone();
    }
}
