/*
 * Decides whether a class loader method is exempt. Two loadClass/findClass signatures are exempt
 * for any loader; otherwise the check uses a key of loader class plus signature against a fixed
 * set. Also exposes a mutable map of loader class names. Both tables are filled in the static
 * initializer, and after that the HashSet is only read.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class MethodFilter {

    private static final ConcurrentHashMap loaderMarkers = new ConcurrentHashMap();
    private static final HashSet exemptMethods = new HashSet();
    private static final Object marker = new Object();

    static {
        exemptMethods.add("org/eclipse/osgi/internal/loader/ModuleClassLoader.findClass(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
        exemptMethods.add("org/jboss/modules/ModuleClassLoader.findClass(Ljava/lang/String;ZZ)Ljava/lang/Class;");

        // The map is used as a set, since every value is the same marker object.
        loaderMarkers.put("org/jboss/modules/ModuleClassLoader", marker);
        loaderMarkers.put("org/jboss/modules/ConcurrentClassLoader", marker);
    }

    public static ConcurrentHashMap getLoaderMarkers() {
        return loaderMarkers;
    }

    public static boolean isExempt(String loaderClassName, String methodName, String methodDesc) {

        String methodSignature = methodName + methodDesc;

        if (methodSignature.equals("loadClass(Ljava/lang/String;Z)Ljava/lang/Class;"))
            return true;

        if (methodSignature.equals("findClass(Ljava/lang/String;)Ljava/lang/Class;"))
            return true;

        // Keys join the internal class name and the signature with a dot, so a/B plus run()V gives
        // a/B.run()V.
        String methodKey = loaderClassName + '.' + methodSignature;

        return exemptMethods.contains(methodKey);
    }
}
