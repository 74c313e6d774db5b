/*
 * Declares a native int lookup by class id, method descriptor and instruction index.
 */
package com.welbezo.bugtale.agent.config;

public class AODI {
    public static native int gII(int klassId, String methodDesc, int instrIndex);
}
