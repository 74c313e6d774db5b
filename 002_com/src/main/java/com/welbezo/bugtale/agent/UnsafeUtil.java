/*
 * Fetches the JVM's Unsafe instance once, by reflectively reading its private static field when
 * the class initializes, and hands it out through get(). A failed lookup fails class
 * initialization with a RuntimeException.
 */
package com.welbezo.bugtale.agent;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/*
 * Utility class for obtaining direct access to Unsafe.
 */
public class UnsafeUtil {
	public final static String THE_UNSAFE_FIELD_NAME = "theUnsafe";
	public final static String THE_UNSAFE_FIELD_DESC = "Lsun/misc/Unsafe;";

	private static Unsafe unsafe;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField(THE_UNSAFE_FIELD_NAME);
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Unsafe get() {
		return unsafe;
	}

}
