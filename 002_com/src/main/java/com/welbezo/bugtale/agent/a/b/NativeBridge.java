package com.welbezo.bugtale.agent.a.b;

/**
 * Hook into the native host: hands it a class's bytes. Implemented by the host.
 */
public class NativeBridge {
    public static native byte[] i(byte[] bytes, int lineNumber, String fileName, int flags);
}
