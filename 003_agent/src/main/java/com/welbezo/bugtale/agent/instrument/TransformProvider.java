/*
 * Provider that declares, per class name, which method identifiers it handles. It turns each
 * matching MethodContext into an instrumented one through process, which createVisitor also calls.
 * buildMap returns createMethods, and the constructor stores getLookup() in methods, which
 * ProviderClassVisitor reads.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class TransformProvider extends MethodProvider {

    /**
     * Method identifiers by declaring class name, to be handled by this {@link TransformProvider}.
     */
    final Map methods;

    // ------------------------------------------------------------------------
    // Constructor/Init
    // ------------------------------------------------------------------------

    public TransformProvider() {
        this.methods = getLookup();
    }

    @Override
    protected final Map buildMap() {
        return createMethods();
    }

    @Override
    public final MethodContext createVisitor(MethodContext methodData) {
        return process(methodData);
    }

    // ------------------------------------------------------------------------
    // Setter Utilities
    // ------------------------------------------------------------------------

    public static Map addMethods(Map map, String className, String... methods) {
        if (map == null) map = new HashMap();
        // A single method gives an immutable singleton set and several give a mutable HashSet;
        // either replaces any earlier entry for the class. For example, addMethods(null, a/B,
        // m()V) returns a new map {a/B=[m()V]}.
        if (methods.length == 1) map.put(className, Collections.singleton(methods[0]));
        else map.put(className, new HashSet(Arrays.asList(methods)));
        return map;
    }

    public static Map singletonMethods(String declaringClass, String method) {
        // Both the map and its set are immutable.
        return Collections.singletonMap(declaringClass, Collections.singleton(method));
    }

    // ------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------

    protected abstract Map createMethods();

    public abstract MethodContext process(MethodContext methodData);

}
