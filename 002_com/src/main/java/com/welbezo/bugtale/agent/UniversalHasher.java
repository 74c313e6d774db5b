/*
 * Wraps a native hash. Any Throwable, including a missing native binding, is logged and turned
 * into INVALID_HASH (0); a native result of 0 is logged as a warning but still returned.
 */
package com.welbezo.bugtale.agent;

public class UniversalHasher {
	public static final long INVALID_HASH = 0;

	public static long hash(String code) {
		long val;
		
		try {
			val = jniHash(code);
		}
		catch (Throwable t) {
			LoggerUtil.error("UH: Hash calculation for \"" + code + "\" failed: " + t.toString());
			return INVALID_HASH;
		}

		if (val == INVALID_HASH) {
			LoggerUtil.warn("UH: Hash calculation for \"" + code + "\" ended up with invalid value: " + INVALID_HASH);
		}
		
		return val;
	}

	private static native long jniHash(String code);
	
	public static void jniHashInit() {
		// Calls the native method directly with null, so unlike hash, its failures reach the
		// caller.
		jniHash(null);
	}
}
