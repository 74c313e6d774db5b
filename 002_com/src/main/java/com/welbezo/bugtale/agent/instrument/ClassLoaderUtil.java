package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.lang.reflect.Method;
import java.net.URL;

public final class ClassLoaderUtil {

    private static final String[] KNOWN_LOADER_CLASSES = new String[]{"com/sun/enterprise/loader/ASURLClassLoader", "com/sun/enterprise/loader/EJBClassLoader"};
    private static volatile int errorLogCount = 0;

    public static boolean isKnownLoader(ClassLoader loader) {
        String name;
        String internalName = JavaUtil.toInternalClassName(name = loader.getClass().getName());
        String[] knownLoaders = ClassLoaderUtil.KNOWN_LOADER_CLASSES;
        for (int i = 0; i < 2; i++) {
            String known;
            if ((known = knownLoaders[i]).equals(internalName)) {
                return true;
            }
        }
        return false;
    }

    // Returns null when the loader's isDone() reports true or does not return a Boolean.
    public static URL getResourceSafely(ClassLoader loader, String resourceName) {
        try {
            Method method;
            Object doneValue;
            if (!((doneValue = (method = loader.getClass().getMethod("isDone")).invoke(loader)) instanceof Boolean)) {
                return null;
            }
            boolean booleanValue;
            if (booleanValue = ((Boolean) doneValue).booleanValue()) {
                return null;
            }
            return loader.getResource(resourceName);
        } catch (Throwable e) {
            if (errorLogCount < 5) {
                LoggerUtil.logToService(new StringBuilder("ClassUtil: Unable to get resource from ASURLClassLoader, class name: ").append(resourceName).toString(), e);
                errorLogCount++;
            }
            return null;
        }
    }
}
