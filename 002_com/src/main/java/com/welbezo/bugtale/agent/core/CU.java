/*
 * The static initializer loads and initializes a fixed list of JDK classes through CU's own class
 * loader, ignoring any that cannot be loaded. The two public methods look up a class by name in a
 * given loader: one returns its location from ClassLocator, the other returns the Class itself
 * without initializing it, or null on any failure.
 */
package com.welbezo.bugtale.agent.core;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.instrument.ClassLocator;

/**
 * Preloads a set of core classes and looks up classes and their location.
 *
 */
public class CU {
	static {
		// The JRE version is queried only when InetAddress could be loaded.
		if (probeClass("java.net.InetAddress") != null) {
			PlatformUtil.getJREVersion();
		}
		probeClass("sun.misc.Launcher$BootClassPathHolder");
		probeClass("sun.nio.cs.ThreadLocalCoders");

		probeClass("java.io.File");
		probeClass("java.io.IOException");
		probeClass("java.io.StringWriter");
		probeClass("java.io.PrintWriter");
		probeClass("java.io.UnsupportedEncodingException");
		probeClass("java.lang.reflect.Field");
		probeClass("java.lang.reflect.Method");
		probeClass("java.lang.reflect.Modifier");
		probeClass("java.net.URL");
		probeClass("sun.nio.cs.ISO_8859_1");
		probeClass("sun.nio.cs.US_ASCII");
		probeClass("sun.nio.cs.Unicode");
		probeClass("sun.nio.cs.UTF_8");
		probeClass("sun.nio.ch.DirectBuffer");
		probeClass("java.util.Collection");
		probeClass("java.util.List");
		probeClass("java.util.ArrayList");
		probeClass("java.util.Map");
		probeClass("java.util.HashMap");
		probeClass("java.util.TreeSet");
		probeClass("java.util.jar.JarFile");
		probeClass("java.util.jar.Attributes");
		probeClass("java.util.jar.Manifest");
		probeClass("sun.misc.Unsafe");
	}

	/**
	 * Loads and initializes the named class. Any Throwable, including linkage errors, yields null,
	 * so a missing class cannot break the static initializer.
	 */
	private static Class probeClass(String name) {
		try {
			return Class.forName(name, true,
					CU.class.getClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}

	public static String resolveClassName(String className, ClassLoader loader) {
		return ClassLocator.getClassLocation(className, loader);
	}

	public static Class loadQualifiedClass(String className,
			ClassLoader loader) {
		try {
			// The name is first converted with JavaUtil.toQualifiedClassName. Passing false means
			// the class's static initializer does not run here.
			return Class.forName(
					JavaUtil.toQualifiedClassName(className), false, loader);
		} catch (Throwable t) {
			return null;
		}
	}

}
