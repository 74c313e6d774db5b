/*
 * When CU is first initialized, loads and initializes a fixed list of JDK classes through CU's own
 * class loader. It also offers lookups of a class's location and of a class by slash or dot name.
 * Loading failures end in null rather than an exception.
 */
package com.welbezo.bugtale.agent.a;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.instrument.ClassLocationResolver;

public class CU
{
	static
	{
		String jreVersion = PlatformUtil.getJREVersion();

		// Two extra JDK internals are preloaded only when the JRE version string starts with
		// "1.7".
		if (jreVersion.startsWith("1.7"))
		{
			preloadClass("sun.misc.Launcher$BootClassPathHolder");

			preloadClass("sun.nio.cs.ThreadLocalCoders");
		}

		preloadClass("java.io.File");
		preloadClass("java.io.IOException");
		preloadClass("java.io.StringWriter");
		preloadClass("java.io.PrintWriter");
		preloadClass("java.io.UnsupportedEncodingException");
		preloadClass("java.lang.reflect.Field");
		preloadClass("java.lang.reflect.Method");
		preloadClass("java.lang.reflect.Modifier");
		preloadClass("java.net.URL");

		preloadClass("sun.nio.cs.ISO_8859_1");
		preloadClass("sun.nio.cs.US_ASCII");
		preloadClass("sun.nio.cs.Unicode");
		preloadClass("sun.nio.cs.UTF_8");
		preloadClass("sun.nio.ch.DirectBuffer");

		preloadClass("java.util.Collection");
		preloadClass("java.util.List");
		preloadClass("java.util.ArrayList");
		preloadClass("java.util.Map");
		preloadClass("java.util.HashMap");
		preloadClass("java.util.TreeSet");

		preloadClass("java.util.jar.JarFile");
		preloadClass("java.util.jar.Attributes");
		preloadClass("java.util.jar.Manifest");

		preloadClass("sun.misc.Unsafe");
	}

	private static Class preloadClass(String className)
	{
		try
		{
			// Initialization is requested and the static block discards the result; a class absent
			// from this JRE throws ClassNotFoundException, which is ignored.
			Class result = Class.forName(className, true, CU.class.getClassLoader());

			return result;
		}
		catch (Exception ignored)
		{
		}

		return null;
	}

	public static String resolveClassName(String className, ClassLoader classLoader)
	{
		String result = ClassLocationResolver.getClassLocation(className, classLoader);

		return result;
	}

	public static Class loadClassNamed(String className, ClassLoader classLoader)
	{
		try
		{
			// Slash-separated internal names become dotted names; dotted input passes through as
			// is.
			String qualifiedName = JavaUtil.toQualifiedClassName(className);
			
			// Loads without initializing the class; failure returns null.
			Class result = Class.forName(qualifiedName, false, classLoader);

			return result;
		}
		catch (Exception ignored)
		{
		}

		return null;
	}
}
