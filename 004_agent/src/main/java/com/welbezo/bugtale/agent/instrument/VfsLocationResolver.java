package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

/**
 * Resolves VFS objects (Jboss specific case)
 */

public final class VfsLocationResolver
  {
  private static volatile int vfsErrorCount = 0;
  private static volatile int vfs3ErrorCount = 0;

  private static final String[] vfsPrefixes = 
    {
    "vfsfile:", 
    "vfszip:", 
    "vfsmemory:"
    };

  private static final String[] vfs3Prefixes = 
    { 
    "vfs:" 
    };
  
  ////////////////////////////////////////////////////////////////////////////
  
  public static boolean isVfsLocation(String path)
    {
    boolean vfs3 = startsWithAny(path, vfs3Prefixes);
    if (!vfs3)
      {
      boolean vfs = startsWithAny(path, vfsPrefixes);
      if (!vfs)
        {
        return false;
        }
      }
    
    return true;
    }

  private static boolean startsWithAny(String path, String[] prefixes)
    {
    for (String prefix : prefixes)
      {
      if (path.startsWith(prefix))
        {
        return true;
        }
      }

    return false;
    }

  private static String stripPrefixes(String path, String[] prefixes)
    {
    String resource = path;
    for (String prefix : prefixes)
      {
      resource = StringUtil.replace(resource, prefix, "");
      }

    return resource;
    }

  public static String resolveVfsLocation(String path, ClassLoader loader) 
    {
    if (startsWithAny(path, vfs3Prefixes))
      {
      return resolveVfs3Location(path, loader);
      }

    return resolveVfs2Location(path, loader);
    }

  private static String resolveVfs3Location(String resource, ClassLoader loader)
    {
    try
      {
      Class<?> vfsClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
      Method method1 = vfsClass.getMethod("getPhysicalFile");
      
      URL url = new URL(resource);
      URLConnection connection = url.openConnection();
      
      Object vfsObj = connection.getContent();
      return getAbsolutePathOf(method1, vfsObj);
      }
    catch (Exception e)
      {
      if (vfs3ErrorCount < 5)
        {
        LoggerUtil.logToService("ClassUtil: Unable to extract VFS3 resource name for: " + resource);
        vfs3ErrorCount++;
        }
      }

    return stripPrefixes(resource, vfs3Prefixes);
    }

  private static String resolveVfs2Location(String resource, ClassLoader loader)
    {
    try
      {
      Class<?> vfsClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
      Method method1 = vfsClass.getMethod("getPhysicalFile");

      Class<?> vfs = Class.forName("org.jboss.vfs.VFS", true, loader);
      Method getChild = vfs.getMethod("getChild", String.class);
      Object vfsObj = getChild.invoke(null, resource);

      return getAbsolutePathOf(method1, vfsObj);
      }
    catch (Exception e)
      {
      if (vfsErrorCount < 5)
        {
        LoggerUtil.logToService("ClassUtil: Unable to extract VFS legacy resource name for: " + resource);
        vfsErrorCount++;
        }
      }

    return stripPrefixes(resource, vfsPrefixes);
    }

  private static String getAbsolutePathOf(Method method1, Object vfsObj) throws IllegalAccessException, InvocationTargetException
    {
    File physicalFile = (File) method1.invoke(vfsObj);
    return physicalFile.getAbsolutePath();
    }

  }
