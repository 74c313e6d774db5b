/*
 * Recognizes class loaders of the two listed application-server loader classes and asks such a
 * loader for a resource, calling its reflective isDone() check first. Null comes back whenever
 * that check is missing, throws, returns a non-Boolean or reports true.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;

import java.lang.reflect.Method;
import java.net.URL;

public final class AppServerLoaders {
   private static final String[] APP_SERVER_LOADER_NAMES = new String[]{
      "com/sun/enterprise/loader/ASURLClassLoader", "com/sun/enterprise/loader/EJBClassLoader"
   };
   private static volatile int resourceFailureCount = 0;

   public static boolean isAppServerLoader(ClassLoader loader) {
      String cls = loader.getClass().getName();
      // The runtime class name is converted to slash form because the table holds internal names.
      String internalName = JavaUtil.toInternalClassName(cls);

      for (String name : APP_SERVER_LOADER_NAMES) {
         if (name.equals(internalName)) {
            return true;
         }
      }

      return false;
   }

   public static URL getAppServerResource(ClassLoader loader, String className) {
      try {
         Method isDone = loader.getClass().getMethod("isDone");
         Object done = isDone.invoke(loader);
         if (done instanceof Boolean) {
            // A loader whose isDone() reports true is not queried.
            return ((Boolean)done == false) ? loader.getResource(className) : null;
         }
      } catch (Throwable e) {
         // Only the first five failures are logged and the counter is never reset, so later
         // failures return null silently.
         if (resourceFailureCount < 5) {
            com.welbezo.bugtale.agent.LoggerUtil.logToService(
               "ClassUtil: Unable to get resource from ASURLClassLoader, class name: " + className, e
            );
            resourceFailureCount++;
         }
      }

      return null;
   }
}
