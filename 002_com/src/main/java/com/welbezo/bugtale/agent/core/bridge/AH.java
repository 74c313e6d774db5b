package com.welbezo.bugtale.agent.core.bridge;

/*
 * Calls the native iH hook and splits its answer into a head and an
 * optional tail separated by "@@@".
 */
public class AH {
	public static AH$AHR resolve(String className, String methodName, String methodDesc,
								String methodOwner, boolean isVirtual, Object[] args) {
		
		String result = iH(className, methodName, methodDesc, methodOwner, isVirtual,
				args);

		if ((result == null) || (result.isEmpty())) {
			return AH$AHR.empty();
		}

		int offset = result.indexOf("@@@");
		if (offset < 0) {
			return AH$AHR.of(result, null);
		} else {
			return AH$AHR.of(result.substring(0, offset),
					result.substring(offset + 3, result.length()));
		}
	}

	public static native String iH(String className, String methodName, String methodDesc,
								   String methodOwner, boolean isVirtual, Object[] args);
}
