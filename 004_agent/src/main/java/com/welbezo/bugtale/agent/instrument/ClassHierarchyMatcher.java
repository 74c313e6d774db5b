package com.welbezo.bugtale.agent.instrument;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared helper for tracking class hierarchy matches during class
 * transformation. When visiting a class, checks the superName against
 * the supplied map and registers new matches so subclasses visited
 * later match as well.
 */
public final class ClassHierarchyMatcher {

	private static final Object PRESENT = new Object();

	/**
	 * Checks whether the visited class is the expected base class or
	 * extends a class already registered, and registers it if so.
	 *
	 * @param classes the map of matched internal names
	 * @param name    the internal name of the class being visited
	 * @param superName the internal name of the super class (null for Object)
	 * @param baseClass the expected base class to match against
	 * @return true if the class matched
	 */
	public static boolean matches(ConcurrentHashMap classes, String name, String superName, Class baseClass) {
		String baseName = baseClass.getName().replace('.', '/');

		if (superName == null) {
			return baseClass.equals(Object.class);
		}

		if (classes.containsKey(superName) || name.equals(baseName)) {
			classes.putIfAbsent(name, PRESENT);
			return true;
		}

		return classes.containsKey(name);
	}

	/**
	 * Registers firstClass if it is assignable to baseClass.
	 *
	 * @return true if firstClass is assignable to baseClass
	 */
	public static boolean registerIfAssignable(ConcurrentHashMap classes, Class firstClass, Class baseClass) {
		boolean assignable = baseClass.isAssignableFrom(firstClass);

		if (assignable) {
			String classToken = firstClass.getName().replace('.', '/');
			classes.putIfAbsent(classToken, PRESENT);
		}

		return assignable;
	}
}
