/*
 * Forwards log and diagnostic messages to native methods; configure and diagLog swallow
 * UnsatisfiedLinkError, so they do nothing without the native library.
 */
package com.welbezo.bugtale.agent.log;

import com.welbezo.bugtale.agent.config.TT;

public class TakipiAgentLogger {
	public final void configure(int level, String message, boolean flush) {
		try {
			jniLog(level, message, flush);
		} catch (UnsatisfiedLinkError ignored) {
			// native library not loaded
		}
	}

	private static native void jniLog(int level, String message, boolean flush);

	public static void diagLog(String message) {
		if (!TT.c.lDL) {
			return;
		}

		try {
			jniDiagLog(message);
		} catch (UnsatisfiedLinkError ignored) {
			// native library not loaded
		}
	}

	private static native void jniDiagLog(String message);

	/**
	 * Sends level -1 with a null message and doesn't catch UnsatisfiedLinkError, so call it only
	 * once the native library is loaded.
	 */
	public static void flushLog() {
		jniLog(-1, null, false);
	}

	public static void flushDiagLog() {
		jniDiagLog(null);
	}
}
