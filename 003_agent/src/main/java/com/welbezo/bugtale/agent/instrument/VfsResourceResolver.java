/*
 * Turns JBoss VFS resource URLs into physical file paths through reflection on the org.jboss.vfs
 * classes visible to the given loader. URLs starting with vfs: take the VFS3 route, which opens
 * the URL and treats its content as a VirtualFile. All others, meant for vfsfile:, vfszip: and
 * vfsmemory:, take the legacy route through VFS.getChild. When reflection or resolution throws,
 * either route falls back to the URL with its prefixes removed, logging only the first five
 * failures of each route.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public final class VfsResourceResolver {
   private static final String[] VFS_FILE_PREFIXES = new String[]{"vfsfile:", "vfszip:", "vfsmemory:"};
   private static final String[] VFS_PREFIXES = new String[]{"vfs:"};
   private static volatile int legacyFailureCount = 0;
   private static volatile int vfs3FailureCount = 0;

   public static boolean isVfsUrl(String url) {
      // Checks vfs: first, then the three file-style prefixes; a plain file: URL matches neither.
      return startsWithAny(url, VFS_PREFIXES) ? true : startsWithAny(url, VFS_FILE_PREFIXES);
   }

   private static boolean startsWithAny(String value, String[] prefixes) {
      String[] candidates = prefixes;
      int count = prefixes.length;

      for (int i = 0; i < count; i++) {
         if (value.startsWith(candidates[i])) {
            return true;
         }
      }

      return false;
   }

   private static String stripPrefixes(String value, String[] prefixes) {
      String result = value;
      String[] candidates = prefixes;
      int count = prefixes.length;

      for (int i = 0; i < count; i++) {
         // Each prefix in the list is applied in turn to the result of the previous one.
         result = StringUtil.replace(result, candidates[i], "");
      }

      return result;
   }

   public static String resolveVfsLocation(String url, ClassLoader loader) {
      return startsWithAny(url, VFS_PREFIXES) ? resolveVfs3(url, loader) : resolveVfsLegacy(url, loader);
   }

   private static String resolveVfs3(String url, ClassLoader loader) {
      try {
         Class virtualFileClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
         Method getPhysicalFile = virtualFileClass.getMethod("getPhysicalFile");
         URL vfsUrl = new URL(url);
         URLConnection connection = vfsUrl.openConnection();
         // The connection's content is passed on as the VirtualFile; if it is another type, the
         // reflective call throws and the fallback is used.
         Object virtualFile = connection.getContent();
         return getPhysicalPath(getPhysicalFile, virtualFile);
      } catch (Exception e) {
         if (vfs3FailureCount < 5) {
            com.welbezo.bugtale.agent.LoggerUtil.logToService("ClassUtil: Unable to extract VFS3 resource name for: " + url);
            vfs3FailureCount++;
         }

         // This fallback strips only vfs:, leaving the rest of the URL for normalizeLocation to
         // handle.
         return stripPrefixes(url, VFS_PREFIXES);
      }
   }

   private static String resolveVfsLegacy(String url, ClassLoader loader) {
      try {
         Class virtualFileClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
         Method getPhysicalFile = virtualFileClass.getMethod("getPhysicalFile");
         Class vfsClass = Class.forName("org.jboss.vfs.VFS", true, loader);
         Method getChild = vfsClass.getMethod("getChild", String.class);
         // getChild is static, so it is invoked with a null receiver and the full URL text.
         Object virtualFile = getChild.invoke(null, url);
         return getPhysicalPath(getPhysicalFile, virtualFile);
      } catch (Exception e) {
         if (legacyFailureCount < 5) {
            com.welbezo.bugtale.agent.LoggerUtil.logToService("ClassUtil: Unable to extract VFS legacy resource name for: " + url);
            legacyFailureCount++;
         }

         return stripPrefixes(url, VFS_FILE_PREFIXES);
      }
   }

   private static String getPhysicalPath(Method getPhysicalFile, Object vfs) throws IllegalAccessException, InvocationTargetException {
      File file = (File)getPhysicalFile.invoke(vfs);
      // A null physical file throws NullPointerException here, which the callers' catch turns into
      // the prefix-stripped fallback.
      return file.getAbsolutePath();
   }
}
