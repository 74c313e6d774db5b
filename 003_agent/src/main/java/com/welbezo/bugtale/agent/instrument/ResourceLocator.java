/*
 * Works out the directory or jar a class was loaded from, as an OS path. getClassLocation asks the
 * loader for the class's .class resource, or asks the system loader's parent when the loader is
 * null. normalizeLocation turns the URL into a file path, recursing when an OSGi bundle, VFS or
 * jarentry URL resolves to another location. generalizeToClassRoot then strips the package
 * directories from a loose .class file to reach its root. Failures give an empty string, and each
 * kind of failure has its own counter that caps or batches its logging.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class ResourceLocator {
   /**
    * Holds the pending batch of failed locations until the batch is flushed to the log.
    */
   private static final StringBuilder failedResources = new StringBuilder();
   private static volatile int canonicalFailureCount = 0;
   private static volatile int generalizeFailureCount = 0;
   private static volatile int failedResourceCount = 0;
   private static volatile int locationFailureCount = 0;
   private static volatile int httpUriCount = 0;

   public static String getClassLocation(String className, ClassLoader loader) {
      try {
         String internalName = JavaUtil.toInternalClassName(className);
         String location;
         // For a null loader the search uses the system loader's parent; if either loader is
         // missing, the location is empty.
         if (loader == null) {
            ClassLoader searchLoader = ClassLoader.getSystemClassLoader();
            if (searchLoader == null) {
               com.welbezo.bugtale.agent.LoggerUtil.logToService("RL: No system class-loader found.");
               location = "";
            } else {
               searchLoader = searchLoader.getParent();
               if (searchLoader == null) {
                  com.welbezo.bugtale.agent.LoggerUtil.logToService("RL: No extension class-loader found.");
                  location = "";
               } else {
                  location = getResourceUrl(searchLoader, internalName);
               }
            }
         } else {
            String loaderName = loader.getClass().getName();
            loaderName = JavaUtil.toInternalClassName(loaderName);
            // Classes from this one loader class get an empty location before any resource lookup.
            if (loaderName.equals("com/simontuffs/onejar/JarClassLoader")) {
               return "";
            }

            location = getResourceUrl(loader, internalName);
         }

         location = normalizeLocation(location, className, loader);
         // The segment count assumes a dotted class name: for a.b.C at /x/a/b/C.class, three
         // parent steps lead to /x.
         return generalizeToClassRoot(location, className);
      } catch (Throwable e) {
         // Only the first 20 failures are logged, and the logging call is wrapped so a logging
         // failure cannot escape.
         if (locationFailureCount < 20) {
            try {
               com.welbezo.bugtale.agent.LoggerUtil.logToService("RL: Unable to retrieve class location for: " + className, e);
            } catch (Exception ignored) {
            }

            locationFailureCount++;
         }

         return "";
      }
   }

   private static String getResourceUrl(ClassLoader loader, String internalName) {
      String resourceName = internalName + ".class";

      URL url;
      // The listed application-server loaders are queried through AppServerLoaders, which can
      // return null; a null URL becomes an empty string.
      if (AppServerLoaders.isAppServerLoader(loader)) {
         url = AppServerLoaders.getAppServerResource(loader, resourceName);
      } else {
         url = loader.getResource(resourceName);
      }

      return url == null ? "" : url.toString();
   }

   private static String normalizeLocation(String location, String className, ClassLoader loader) {
      if (location.isEmpty()) {
         return "";
      } else if (location.startsWith("http:")) {
         if (httpUriCount < 5) {
            try {
               com.welbezo.bugtale.agent.LoggerUtil.logToService("RL: HTTP URI encountered, left unhandled: " + location);
            } catch (Exception ignored) {
            }

            httpUriCount++;
         }

         return "";
      } else {
         // Only the %20 escape is decoded; other percent escapes stay in the path.
         String path = StringUtil.replace(location, "%20", " ");
         if (path.startsWith("file:")) {
            path = StringUtil.replace(path, "file:", "");
         } else if (path.startsWith("jar:file:")) {
            // Keep only the jar file part before the '!' separator.
            int separator = path.indexOf(33);
            if (separator != -1) {
               String jarPart = path.substring(0, separator);
               path = StringUtil.replace(jarPart, "jar:file:", "");
            }
         } else {
            // Runtime-image jrt: URLs, and bundleresource: URLs below, give an empty location
            // without any further lookup.
            if (path.startsWith("jrt:")) {
               return "";
            }

            if (path.startsWith("bundle:")) {
               // A bundle: URL is replaced by the bundle's location and normalized again; an empty
               // location returns empty through the first branch.
               String bundleLocation = OsgiBundleLocator.getOsgiBundleLocation(className, loader);
               path = normalizeLocation(bundleLocation, className, loader);
            } else {
               if (path.startsWith("bundleresource:")) {
                  return "";
               }

               if (VfsResourceResolver.isVfsUrl(path)) {
                  // The resolved VFS path, or the URL with its prefix stripped when resolution
                  // fails, is fed back through normalization.
                  String vfsLocation = VfsResourceResolver.resolveVfsLocation(path, loader);
                  path = normalizeLocation(vfsLocation, className, loader);
               } else if (path.contains("jarentry:") && StringUtil.endsWith(path, '!')) {
                  // Keeps the text after the last jarentry: up to, but not including, the trailing
                  // '!'.
                  int entryStart = path.lastIndexOf("jarentry:") + "jarentry:".length();
                  String entryLocation = path.substring(entryStart, path.length() - 1);
                  path = normalizeLocation(entryLocation, className, loader);
               }
            }
         }

         try {
            // Canonicalization goes through the file system to resolve relative parts and links,
            // so it can throw IOException.
            path = new File(path).getCanonicalPath();
            return path;
         } catch (IOException e) {
            // Failed resources are collected and logged in batches.
            if (failedResourceCount == 75) {
               // On the 76th failure of a batch, the header, the 75 stored entries and this
               // location are logged together, then the buffer is cleared and the count reset.
               failedResources.append(location);
               com.welbezo.bugtale.agent.LoggerUtil.logToService(failedResources.toString());
               failedResources.setLength(0);
               failedResourceCount = 0;
            } else {
               if (failedResourceCount == 0) {
                  failedResources.append("RL: Failed resources: ");
               }

               failedResources.append(location);
               failedResources.append(", ");
               failedResourceCount++;
            }

            // On failure the path is returned as it stood before canonicalization, not empty.
            return path;
         }
      }
   }

   private static String generalizeToClassRoot(String location, String className) {
      if (location.isEmpty()) {
         return "";
      } else {
         String path = PlatformUtil.toCanonicalOSLocation(location);
         // Only paths to a loose .class file are trimmed; other paths go only through OS
         // normalization.
         if (path.endsWith(".class")) {
            // Walk up one directory per segment of the qualified class name.
            File file = new File(path);
            String[] segments = className.split("\\.");
            int segmentCount = segments.length;

            for (int i = 0; i < segmentCount; i++) {
               file = file.getParentFile();
               // Fewer parents than name segments means the path cannot hold the package tree, so
               // empty is returned; up to 50 such cases are logged.
               if (file == null) {
                  if (generalizeFailureCount < 50) {
                     try {
                        com.welbezo.bugtale.agent.LoggerUtil.logToService("RL: Unable to generalize path: " + location + ", for class: " + className);
                     } catch (Exception ignored) {
                     }

                     generalizeFailureCount++;
                  }

                  return "";
               }
            }

            try {
               path = file.getCanonicalPath();
            } catch (IOException e) {
               if (canonicalFailureCount < 50) {
                  try {
                     com.welbezo.bugtale.agent.LoggerUtil.logToService(
                        "RL: Unable to retrieve canonical path: " + location + ", for class: " + className, e
                     );
                  } catch (Exception ignored) {
                  }

                  canonicalFailureCount++;
               }

               return "";
            }
         }

         return PlatformUtil.toCanonicalOSLocation(path);
      }
   }
}
