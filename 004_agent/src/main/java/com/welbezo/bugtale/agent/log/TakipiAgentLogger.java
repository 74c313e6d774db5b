/*
 * Passes each log-site record to a native method. Until the native library is bound, the call
 * fails with UnsatisfiedLinkError, which is caught, so recording becomes a no-op.
 */
package com.welbezo.bugtale.agent.log;

import com.welbezo.bugtale.agent.instrument.LogEmitter;

public class TakipiAgentLogger implements LogEmitter {

    @Override
    public final void recordSite(int entry, String level, boolean exit) {
        try {
            jniLog(entry, level, exit);
        } catch (UnsatisfiedLinkError e) {
            // native library not loaded
        }
    }

    private static native void jniLog(int entry, String level, boolean exit);
}
