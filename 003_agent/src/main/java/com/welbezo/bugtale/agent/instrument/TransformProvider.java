package com.welbezo.bugtale.agent.instrument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class TransformProvider {

    /**
     * Method identifiers by declaring class name, to be handled by this {@link TransformProvider}.
     */
    final Map methods;

    /**
     * Whether debug mode is enabled
     */
    public boolean debugMode;

    // ------------------------------------------------------------------------
    // Constructor/Init
    // ------------------------------------------------------------------------

    public TransformProvider() {
        this.methods = createMethods();
    }

    public final void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    // ------------------------------------------------------------------------
    // Setter Utilities
    // ------------------------------------------------------------------------

    public static Map addMethods(Map map, String className, String... methods) {
        if (map == null) map = new HashMap();
        if (methods.length == 1) map.put(className, Collections.singleton(methods[0]));
        else map.put(className, new HashSet(Arrays.asList(methods)));
        return map;
    }

    public static Map singletonMethods(String declaringClass, String method) {
        return Collections.singletonMap(declaringClass, Collections.singleton(method));
    }

    // ------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------

    protected abstract Map createMethods();

    public abstract MethodContext process(MethodContext methodData);

}
