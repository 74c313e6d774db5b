/*
 * Finds the OSGi bundle location of a class by calling FrameworkUtil.getBundle and
 * Bundle.getLocation through reflection on the given loader, so there is no compile-time OSGi
 * dependency. Any exception yields an empty string, including a missing framework, a class that
 * cannot be loaded or a null bundle, whose getLocation call throws. Only the first five failures
 * are logged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;

import java.lang.reflect.Method;

public final class OsgiBundleLocator {
   private static volatile int bundleFailureCount = 0;

   public static String getOsgiBundleLocation(String className, ClassLoader loader) {
      try {
         String qualifiedName = JavaUtil.toQualifiedClassName(className);
         Class frameworkUtil = Class.forName("org.osgi.framework.FrameworkUtil", true, loader);
         Method getBundle = frameworkUtil.getMethod("getBundle", Class.class);
         Class bundleClass = Class.forName("org.osgi.framework.Bundle", true, loader);
         Method getLocation = bundleClass.getMethod("getLocation");
         // Loaded with initialize set to false, so finding the bundle does not run the class's
         // static initializers.
         Class targetClass = Class.forName(qualifiedName, false, loader);
         Object bundle = getBundle.invoke(null, targetClass);
         return (String)getLocation.invoke(bundle);
      } catch (Exception e) {
         if (bundleFailureCount < 5) {
            com.welbezo.bugtale.agent.LoggerUtil.logToService("ClassUtil: Unable to extract OSGi resource name for: " + className);
            bundleFailureCount++;
         }

         return "";
      }
   }
}
