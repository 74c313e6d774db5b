package com.welbezo.bugtale.agent.bridge;

/**
 * Hook that instrumented sendError calls: reports the HTTP status and message to the native host.
 */
public class RH {
    public static native void h(int status, String message);
}
