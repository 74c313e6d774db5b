package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.lang.reflect.Method;

/**
 * Resolves the location of the OSGi bundle that contains a class.
 */

public final class OsgiBundleLocator
  {
  private static volatile int osgiErrorCount = 0;
  
  ////////////////////////////////////////////////////////////////////////////
  
  public static String getOsgiBundleLocation(String className, ClassLoader cl)
    {
    try
      {
      String classNameQualified = JavaUtil.toQualifiedClassName(className);
      
      Class<?> frameworkUtil = Class.forName("org.osgi.framework.FrameworkUtil", true, cl);
      Method method1 = frameworkUtil.getMethod("getBundle", Class.class); 
      
      Class<?> bundle = Class.forName("org.osgi.framework.Bundle", true, cl);
      Method method2 = bundle.getMethod("getLocation");
      
      Class<?> cls = Class.forName(classNameQualified, false, cl);
      Object bundleInstance = method1.invoke(null, cls);
      
      return (String) method2.invoke(bundleInstance);
      }
    catch (Exception e)
      {
      if (osgiErrorCount < 5)
        {
        LoggerUtil.logToService("ClassUtil: Unable to extract OSGi resource name for: " + className);
        osgiErrorCount++;
        }
      }
    
    return "";
    }

  }
