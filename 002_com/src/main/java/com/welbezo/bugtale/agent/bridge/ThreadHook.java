package com.welbezo.bugtale.agent.bridge;

/**
 * Hook into the native host: hands it a class's bytes for its thread instrumentation step. Implemented by the host.
 */
public class ThreadHook {
    public static native byte[] i(byte[] bytes, int javaVersion, String className, int step);
}
