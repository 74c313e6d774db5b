package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.lang.reflect.Method;
import java.net.URL;

/**
 * GlassFish class loaders (ASURLClassLoader, EJBClassLoader) need specific handling when their resources are read:
 * resources are only fetched while the loader is not done.
 */

public final class AppServerClassLoaders
  {
  private static volatile int resourceErrorCount = 0;
  
  private static final String[] asLoaderClassNames = 
    {
    "com/sun/enterprise/loader/ASURLClassLoader",
    "com/sun/enterprise/loader/EJBClassLoader"
    };
  
  ////////////////////////////////////////////////////////////////////////////////////////
  
  public static boolean isAppServerLoader(ClassLoader cl)
    {
    String className = cl.getClass().getName();
    String classNameSlahses = JavaUtil.toInternalClassName(className);
    
    String[] names = asLoaderClassNames;
    for (int i = 0; i < 2; i++)
      {
      String lName = (String) names[i];
      if (lName.equals(classNameSlahses))
        {
        return true;
        }
      }
    
    return false;
    }
  
  /**
   * Returns the resource, or null once the loader reports that it is done. 
   */
  
  public static URL getAsResource(ClassLoader loader, String className) 
    {
    try
      {
      Method method = loader.getClass().getMethod("isDone");
      Object response = method.invoke(loader);
      
      if (!(response instanceof Boolean))
        {
        return null;
        }
      
      boolean noResources = (Boolean) response;
      if (noResources)
        {
        return null;
        }
      
      return loader.getResource(className);
      }
    catch (Throwable error)
      {
      if (resourceErrorCount < 5)
        {
        LoggerUtil.logToService("ClassUtil: Unable to get resource from ASURLClassLoader, class name: " + className, error);
        resourceErrorCount++;
        }
      }
    
    return null;
    }
  
  }
