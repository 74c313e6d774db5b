/*
 * Declares a single native method; calling it before a native implementation is linked throws
 * UnsatisfiedLinkError.
 */
package com.welbezo.bugtale.agent.a.p;

public class PANCC {

    /**
     * Implemented in native code.
     */
    public static native boolean a(String token, String alg, String fnName, int cypherMode);

}
