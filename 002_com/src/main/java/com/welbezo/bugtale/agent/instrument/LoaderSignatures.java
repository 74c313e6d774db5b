/*
 * Decides whether a method looks like a class loading method. The two common signatures match on
 * any class; two more match only on the named Eclipse OSGi and JBoss Modules loaders.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.HashSet;

public final class LoaderSignatures {
	private static final HashSet signatures = new HashSet();

	static {
		signatures.add("org/eclipse/osgi/internal/loader/ModuleClassLoader"
				+ ".findClass" + "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");

		signatures.add("org/jboss/modules/ModuleClassLoader" + ".findClass" + "(Ljava/lang/String;ZZ)Ljava/lang/Class;");
	}

	public static boolean isLoaderMethod(String className, String methodName, String methodDesc) {
		String sig = methodName + methodDesc;

		if (sig.equals("loadClass(Ljava/lang/String;Z)Ljava/lang/Class;")) {
			return true;
		}

		if (sig.equals("findClass(Ljava/lang/String;)Ljava/lang/Class;")) {
			return true;
		}

		// Set keys need the slash-separated class name joined to the signature by a dot.
		String cleanSig = className + "." + sig;

		return signatures.contains(cleanSig);
	}
}
