/*
 * Holds static tables that identify class-loader code: a concurrent map of loader internal names
 * and a fixed set of owner-qualified method signatures checked by isExempt.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class ClassLoaderExclusions {
	/**
	 * Every value is the shared marker, so only the presence of a key carries meaning. The map is
	 * returned directly, so callers can add loaders at runtime.
	 */
	private static final ConcurrentHashMap loaderMap = new ConcurrentHashMap();
	private static final HashSet exemptMethods = new HashSet();
	private static final Object marker = new Object();

	public static ConcurrentHashMap getLoaderMap() {
		return loaderMap;
	}

	public static boolean isExempt(String owner, String name, String desc) {
		String nameDesc = name + desc;
		// loadClass(String, boolean) and findClass(String) are exempt for any owner. Other methods
		// are exempt only when the owner, a dot and name plus descriptor form a listed entry.
		if (!nameDesc.equals("loadClass(Ljava/lang/String;Z)Ljava/lang/Class;")
				&& !nameDesc.equals("findClass(Ljava/lang/String;)Ljava/lang/Class;")) {
			String key = owner + "." + nameDesc;
			return exemptMethods.contains(key);
		} else {
			return true;
		}
	}

	static {
		exemptMethods.add("org/eclipse/osgi/internal/loader/ModuleClassLoader.findClass(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
		exemptMethods.add("org/jboss/modules/ModuleClassLoader.findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");
		loaderMap.put("org/jboss/modules/ModuleClassLoader", marker);
		loaderMap.put("org/jboss/modules/ConcurrentClassLoader", marker);
	}
}
