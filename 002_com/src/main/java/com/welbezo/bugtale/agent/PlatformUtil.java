/*
 * Answers platform questions: it lowercases paths on Windows, returns the canonical working
 * directory, caches the local host name, and extracts the Java major version from java.version.
 */
package com.welbezo.bugtale.agent;

import java.io.File;
import java.net.InetAddress;

public class PlatformUtil {
	/**
	 * Computed once at class load from whether os.name contains "win", in any case.
	 */
	private static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	private static String hostName = null;

	public static String toCanonicalOSLocation(String path) {
		if (isWindows) {
			// On Windows, paths are not case-sensitive
			return path.toLowerCase();
		}

		return path;
	}

	public static String getWorkingDirectory() {
		String cwd = System.getProperty("user.dir");
		String result = null;
		File dir = new File(cwd);

		try {
			result = dir.getCanonicalPath();
			result = PlatformUtil.toCanonicalOSLocation(result);
		} catch (Exception x) {
			// On failure the error is logged and null is returned.
			LoggerUtil.logToService("PlatformUtil: Unable to retrieve working directory", x);
		}

		return result;
	}
	
	public static String getHostName() {
		// The first result is cached and never retried, even an empty string from a failed lookup.
		// The check is unsynchronized, so concurrent first calls may each perform the lookup.
		if (hostName == null) {
			hostName = StringUtil.safeString(lookupHostName());
		}
		
		return hostName;
	}
	
	private static String lookupHostName() {
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			return hostName;
		} catch (Exception x) {
			LoggerUtil.logToService("PlatformUtil: unable to initialize hostname", x);
		}
		
		return null;
	}
	
	public static String getJREVersion() {
		String version = System.getProperty("java.version");
		return version;
	}
	
	public static int getJREMajorVersion() {
		// Will be one of:
		// 1.8.0_152
		// 9.0.1
		// 17.0.17+10
		String version = System.getProperty("java.version");
		// We need the major number as an integer (to be: 8, 9, 17, respectively).
		int delimStart = 0;
		int delimEnd = version.length();
		String delimiters = ".-+";
		
		// In legacy "1.x" strings the major follows "1.", so "1.8.0_152" gives "8". Otherwise the
		// earliest of '.', '-' or '+' ends it, so "17.0.17+10" gives "17" and "18-ea" gives "18".
		if (version.startsWith("1.")) {
			delimStart = 2;
			delimiters = ".";
		}

		for (char delim : delimiters.toCharArray()) {
			int idx = version.indexOf(delim, delimStart);
			
			if (idx >= 0 && idx < delimEnd) {
				delimEnd = idx;
			}
		}

		String majorVersion = version.substring(delimStart, delimEnd);

		// An empty or non-numeric major yields -1.
		if (majorVersion.isEmpty()) {
			return -1;
		}

		try {
			return Integer.parseInt(majorVersion);
		} catch (Exception x) {
			return -1;
		}
	}
}
