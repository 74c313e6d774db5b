package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Resolves the file-system location that a class was loaded from.
 */

public final class ClassLocationResolver
  {
  private static final StringBuilder failureLog = new StringBuilder();
  
  private static volatile int canonicalPathErrorCount = 0;
  private static volatile int generalizeErrorCount = 0;
  private static volatile int failedResourceCount = 0;
  private static volatile int classLocationErrorCount = 0;
  private static volatile int httpWarningCount = 0;
  
  ////////////////////////////////////////////////////////////////////////////////////////
  
  public static String getClassLocation(String className, ClassLoader cl)    
    {
    try
      {
      String internalName = JavaUtil.toInternalClassName(className);
      String resource = "";
      
      if (cl == null)
        {
        ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
        if (systemLoader == null)
          {
          LoggerUtil.logToService("RL: No system class-loader found.");
          }
        else
          {
          ClassLoader extensionLoader = systemLoader.getParent();
          if (extensionLoader == null)
            {
            LoggerUtil.logToService("RL: No extension class-loader found.");
            }
          else
            {
            resource = getResourceUrl(extensionLoader, internalName);
            }
          }
        }
      else
        {
        String loaderClassName = cl.getClass().getName();
        String loaderName = JavaUtil.toInternalClassName(loaderClassName);
        if (loaderName.equals("com/simontuffs/onejar/JarClassLoader"))
          {
          return "";
          }
        
        resource = getResourceUrl(cl, internalName);
        }
      
      resource = resolveLocation(resource, className, cl);
      return getClassRootPath(resource, className);
      }
    catch (Throwable error)
      {
      if (classLocationErrorCount < 20)
        {
        try
          {
          LoggerUtil.logToService("RL: Unable to retrieve class location for: " + className, error);
          }
        catch (Exception e)
          {
          // ignore
          }
        
        classLocationErrorCount++;
        }
      }
    
    return "";
    }
  
  private static String getResourceUrl(ClassLoader loader, String internalName)
    {
    String resourceName = internalName + ".class";
    URL url;
    boolean isAppServerLoader = AppServerClassLoaders.isAppServerLoader(loader);
    
    if (isAppServerLoader)
      {
      url = AppServerClassLoaders.getAsResource(loader, resourceName);
      }
    else
      {
      url = loader.getResource(resourceName);
      }
    
    if (url == null)
      {
      return "";
      }
    
    return url.toString();  
    }
  
  private static String resolveLocation(String resource, String className, ClassLoader cl) 
    {
    if (resource.isEmpty())
      {
      return "";
      }
    
    if (resource.startsWith("http:"))
      {
      if (httpWarningCount < 5) // unable to handle http, only the first few are logged
        {
        try
          {
          LoggerUtil.logToService("RL: HTTP URI encountered, left unhandled: " + resource);
          }
        catch (Exception e)
          {
          // ignore
          }
        
        httpWarningCount++;
        }

      return "";
      }

    String originalResource = resource;
    resource = StringUtil.replace(resource, "%20", " ");
    
    if (resource.startsWith("file:"))
      {
      resource = StringUtil.replace(resource, "file:", "");
      }
    else if (resource.startsWith("jar:file:"))
      {
      int exPos = resource.indexOf('!');
      if (exPos != -1)
        {
        resource = resource.substring(0, exPos);
        resource = StringUtil.replace(resource, "jar:file:", "");
        }
      }
    else if (resource.startsWith("jrt:"))
      {
      return ""; // native location here, no need to handle it
      }
    else if (resource.startsWith("bundle:")) // <-- OSGi bundle, resolved via reflection
      {
      String osgiBundle = OsgiBundleLocator.getOsgiBundleLocation(className, cl);
      resource = resolveLocation(osgiBundle, className, cl);
      }
    else if (resource.startsWith("bundleresource:"))
      {
      return "";
      }
    else if (VfsLocationResolver.isVfsLocation(resource))
      {
      String vfsLocation = VfsLocationResolver.resolveVfsLocation(resource, cl);
      resource = resolveLocation(vfsLocation, className, cl);
      }
    else if (resource.contains("jarentry:") && StringUtil.endsWith(resource, '!')) // <-- extract entry from jar
      {
      int jarentryPos = resource.lastIndexOf("jarentry:");
      String jarentry = resource.substring(jarentryPos + 9, resource.length() - 1);
      resource = resolveLocation(jarentry, className, cl);
      }
    
    if (resource.isEmpty())
      {
      return ""; // nothing resolved, an empty path would canonicalize to the working directory
      }
    
    try
      {
      File f = new File(resource);
      resource = f.getCanonicalPath();
      }
    catch (IOException e)
      {
      if (failedResourceCount == 75)
        {
        failureLog.append(originalResource);
        LoggerUtil.logToService(failureLog.toString());
        failureLog.setLength(0);
        failedResourceCount = 0;
        }
      else
        {
        if (failedResourceCount == 0)
          {
          failureLog.append("RL: Failed resources: ");
          }
        
        failureLog.append(originalResource);
        failureLog.append(", ");
        failedResourceCount++;
        }
      }
    
    return resource;
    }

  /**
   * get root path where class is located (to know its package)
   */

  private static String getClassRootPath(String resource, String className)
    {
    if (resource.isEmpty())
      {
      return "";
      }
    
    String resStr = PlatformUtil.toCanonicalOSLocation(resource);
    
    if (resStr.endsWith(".class"))
      {
      File f = new File(resStr);
      String[] parts = className.split("\\.");
      int parentDirCount = parts.length;
      
      for (int i = 0; i < parentDirCount; i++)
        {
        f = f.getParentFile();
        if (f == null)
          {
          if (generalizeErrorCount < 50) 
            {
            try
              {
              LoggerUtil.logToService("RL: Unable to generalize path: " + resource + ", for class: " + className);  
              }
            catch (Exception e)
              {
              // ignore
              }
            
            generalizeErrorCount++;
            }
         
          return "";
          }
        }
      
      try
        {
        resStr = f.getCanonicalPath();
        }
      catch (IOException e)
        {
        if (canonicalPathErrorCount < 50)
          {
          try
            {
            LoggerUtil.logToService("RL: Unable to retrieve canonical path: " + resource + ", for class: " + className, e);
            }
          catch (Exception ex)
            {
            // ignore
            }
          
          canonicalPathErrorCount++;
          }

        return "";
        }
      }
    
    resStr = PlatformUtil.toCanonicalOSLocation(resStr);
    return resStr;
    }
  
  }
