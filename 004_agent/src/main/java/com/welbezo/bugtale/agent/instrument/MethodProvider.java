package com.welbezo.bugtale.agent.instrument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class MethodProvider {
    final Map classMethods;
    public boolean debugMode;

    public MethodProvider() {
        this.classMethods = createClassMethods();
    }

    public final void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public abstract MethodContext wrapMethod(MethodContext context);

    public abstract Map createClassMethods();

    public static Map addMethodNames(Map entryMap, String key, String... values) {
        if(entryMap == null) entryMap = new HashMap();

        if(values.length == 1) {
            entryMap.put(key, Collections.singleton(values[0]));
        } else {
            entryMap.put(key, new HashSet(Arrays.asList(values)));
        }

        return entryMap;
    }

    public static Map singletonEntry(String key, String value) {
        return Collections.singletonMap(key, Collections.singleton(value));
    }

}
