/*
 * Tracks, in a shared concurrent map of internal class names, which classes match a target class
 * directly, through an already recorded superclass, or by assignability.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.concurrent.ConcurrentHashMap;

public final class ClassMatcher {
    private static final Object PRESENT = new Object();

    public static boolean matchesClass(ConcurrentHashMap map, String name, String superName, Class aClass) {
        String cn = aClass.getName().replace('.', '/');
        // A null superName matches only when aClass is Object itself.
        if (superName == null) {
            return aClass.equals(Object.class);
        }
        // Recording name lets its own subclasses match later; e.g. with a/B recorded, visiting a/C
        // that extends a/B adds a/C.
        if (map.containsKey(superName) || name.equals(cn)) {
            map.putIfAbsent(name, PRESENT);
            return true;
        }
        return map.containsKey(name);
    }

    public static boolean registerIfAssignable(ConcurrentHashMap map, Class aClass, Class parentClass) {
        if (parentClass.isAssignableFrom(aClass)) {
            map.putIfAbsent(aClass.getName().replace('.', '/'), PRESENT);
            return true;
        }
        return false;
    }
}
