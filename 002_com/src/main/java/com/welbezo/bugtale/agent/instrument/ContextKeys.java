/*
 * Builds the string keys under which contexts are registered and holds the context limit read by
 * the bridges.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;

public final class ContextKeys {
	/**
	 * A static value shared by every bridge; useSmallContextLimit lowers it from 2048 to 256 for
	 * all later context requests.
	 */
	private static int maxContexts = 2048;

	public static int getMaxContexts() {
		return maxContexts;
	}

	public static String buildContextKey(Class clazz, String tag) {
		String internalClassName = JavaUtil.toInternalClassName(clazz.getName());
		String normalizedTag = ProbeCodegen.normalizePath(tag);

		if (normalizedTag.isEmpty()) {
			return internalClassName;
		}

		return internalClassName + ";" + normalizedTag;
	}

	public static String buildClassContextKey(Class clazz, String methodName, String methodDesc) {
		String className = JavaUtil.toInternalClassName(clazz.getName());
		return joinContextKey(className, methodName, methodDesc);
	}

	public static String joinContextKey(String className, String methodName, String methodDesc) {
		// Example: joinContextKey("a/B", "run", "()V") gives "a/B#run#()V", while a tagged class
		// key from buildContextKey uses ";" as its separator.
		return className + "#" + methodName + "#" + methodDesc;
	}

	public static void useSmallContextLimit() {
		maxContexts = 256;
	}
}
