/*
 * Asks the OSGi framework, reached by reflection through the given loader, for the location string
 * of the bundle that defines a class; any failure yields the empty string.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.lang.reflect.Method;

public final class OsgiLocator
{
    private static volatile int osgiErrorCount;
    
    public static String getOsgiBundleLocation(final String className, final ClassLoader loader) {
        try {
            final String name = JavaUtil.toQualifiedClassName(className);
            final Class<?> frameworkUtil = Class.forName("org.osgi.framework.FrameworkUtil", true, loader);
            final Method getBundle = frameworkUtil.getMethod("getBundle", Class.class);
            final Class<?> bundle = Class.forName("org.osgi.framework.Bundle", true, loader);
            final Method getLocation = bundle.getMethod("getLocation");
            // The class is loaded without initialization; FrameworkUtil.getBundle gives its
            // Bundle, and that bundle's getLocation result is returned.
            final Class<?> loadedClass = Class.forName(name, false, loader);
            final Object bundleInstance = getBundle.invoke(null, loadedClass);
            return (String)getLocation.invoke(bundleInstance, new Object[0]);
        }
        catch (Exception ex) {
            // Only the first five failures are logged. A null bundle also ends up here, because
            // invoking getLocation on null throws.
            if (OsgiLocator.osgiErrorCount < 5) {
                LoggerUtil.logToService(new StringBuilder().append("ClassUtil: Unable to extract OSGi resource name for: ").append(className).toString());
                ++OsgiLocator.osgiErrorCount;
            }
            return "";
        }
    }
    
    static {
        OsgiLocator.osgiErrorCount = 0;
    }
}
