/*
 * Translates a level value from one of several level schemes, chosen by digestId 1 to 11, onto a
 * common scale of 0 to 5, and decides whether a call at that level passes one global threshold.
 * icmll sets the threshold, and sl converts with c and compares. Unknown digest ids and unlisted
 * level values all map to 0, the lowest level, so with the default threshold of 0 every call
 * passes.
 */
package com.welbezo.bugtale.agent.core;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Maps logger specific level values onto a common 0-5 scale and checks them
 * against a minimum level.
 *
 */
public class XLLC {

    // class names
    public static final String CLASS_INTERNAL_NAME =
            Type.getInternalName(XLLC.class);

    // method names
    public static final String C_METHOD_NAME = "c";
    /**
     * Descriptor of c: two ints in, one int out. SL_METHOD_DESC below is the same, but returns a
     * boolean for sl.
     */
    public static final String C_METHOD_DESC = "(II)I";

    public static final String SL_METHOD_NAME = "sl";
    public static final String SL_METHOD_DESC = "(II)Z";

    public final static int FINEST_LOG_LEVEL = 0;
    public final static int MIN_LOG_LEVEL_NOT_SUPPORTED = -1;

    /**
     * Shared by all callers without synchronization; only icmll writes it.
     */
    private static int threshold = 0; // by default threshold is FINEST

    public static int c(int digestId, int signature) {
        // Digest ids 6 and 11 both use mapDelay, and ids 4 and 5 use tables with identical
        // entries.
        switch (digestId) {
            case 1:
                return mapIndexToLevel(signature);
            case 2:
                return mapReversedLevel(signature);
            case 3:
                return mapGrade(signature);
            case 4:
                return mapMillis(signature);
            case 5:
                return mapMillisAlt(signature);
            case 6:
                return mapDelay(signature);
            case 7:
                return mapBytes(signature);
            case 8:
                return mapBytesSmall(signature);
            case 9:
                return mapTenths(signature);
            case 10:
                return mapDirect(signature);
            case 11:
                return mapDelay(signature);
            default:
                return FINEST_LOG_LEVEL;
        }
    }

    /**
     * The threshold is reset to 0 before validating, so an invalid value such as 7 or -1 leaves it
     * at 0 rather than at the previous setting.
     */
    public static void icmll(int thresholdParam) {
        threshold = FINEST_LOG_LEVEL;
        if (iVLL(thresholdParam)) {
            threshold = thresholdParam;
        }
    }

    public static boolean sl(int digestId, int signature) {
        // -1 marks a level that cannot be read, and such calls always pass.
        if (signature == MIN_LOG_LEVEL_NOT_SUPPORTED) {
            return true;
        }
        // Example: digestId 6 with signature 300 gives level 3, which fails a threshold of 4 and
        // passes a threshold of 3.
        int level = c(digestId, signature);
        if (level >= threshold) {
            return true;
        }
        return false;
    }

    public static boolean iVLL(int level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;

            default:
                return false;
        }
    }

    /**
     * Shifts 1..6 down by one, so 1 becomes 0 and 6 becomes 5.
     */
    private static int mapIndexToLevel(int signature) {

        switch (signature) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Reverses 1..4 into 4..1. Anything else, including 5, falls to 0.
     */
    private static int mapReversedLevel(int signature) {

        switch (signature) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 1;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Signatures 1 and 2 collapse to 0, and 7 and 8 collapse to 5, leaving 3..6 as 1..4.
     */
    private static int mapGrade(int signature) {

        switch (signature) {
            case 1:
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
            case 8:
                return 5;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Only exact values are matched. 600, or a value between entries such as 750, falls to 0, the
     * same result as 300..500.
     */
    private static int mapMillis(int signature) {
        switch (signature) {
            case 300:
            case 400:
            case 500:
                return 0;
            case 700:
                return 1;
            case 800:
                return 2;
            case 900:
                return 3;
            case 1000:
                return 4;
        }

        return FINEST_LOG_LEVEL;
    }

    private static int mapMillisAlt(int signature) {
        switch (signature) {
            case 300:
            case 400:
            case 500:
                return 0;
            case 700:
                return 1;
            case 800:
                return 2;
            case 900:
                return 3;
            case 1000:
                return 4;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Higher values map to lower levels: 100 gives 5 and 600 gives 0.
     */
    private static int mapDelay(int signature) {
        switch (signature) {
            case 100:
                return 5;
            case 200:
                return 4;
            case 300:
                return 3;
            case 400:
                return 2;
            case 500:
                return 1;
            case 600:
                return 0;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Steps of 10000 from 10000 to 50000 give 1..5, and 5000 gives 0. An unlisted value such as
     * 15000 also gives 0.
     */
    private static int mapBytes(int signature) {

        switch (signature) {
            case 5000:
                return 0;
            case 10000:
                return 1;
            case 20000:
                return 2;
            case 30000:
                return 3;
            case 40000:
                return 4;
            case 50000:
                return 5;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Same table as mapBytes without the 50000 entry, so the top level here is 4.
     */
    private static int mapBytesSmall(int signature) {

        switch (signature) {
            case 5000:
                return 0;
            case 10000:
                return 1;
            case 20000:
                return 2;
            case 30000:
                return 3;
            case 40000:
                return 4;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Multiples of ten from 0 to 40 give 0..4, while 50 gives 0.
     */
    private static int mapTenths(int signature) {

        switch (signature) {
            case 0:
                return 0;
            case 10:
                return 1;
            case 20:
                return 2;
            case 30:
                return 3;
            case 40:
                return 4;
        }

        return FINEST_LOG_LEVEL;
    }

    /**
     * Identity for 0..4; 5 is not listed and falls to 0.
     */
    private static int mapDirect(int signature) {
        switch (signature) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
        }

        return FINEST_LOG_LEVEL;
    }
}
