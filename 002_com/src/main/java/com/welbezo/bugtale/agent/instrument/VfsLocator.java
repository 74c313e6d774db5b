/*
 * Recognizes JBoss VFS URL strings and turns them into physical file paths by calling the VFS
 * library by reflection through the given loader. vfs: URLs go through a URL connection whose
 * content is the virtual file; vfsfile:, vfszip: and vfsmemory: go through VFS.getChild. When
 * reflection fails, the path is approximated by stripping the scheme prefixes, and each kind logs
 * only its first five failures.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public final class VfsLocator
{
    private static final String[] VFS_PREFIXES;
    private static final String[] VFS3_PREFIXES;
    private static volatile int vfsLegacyErrorCount;
    private static volatile int vfs3ErrorCount;
    
    /**
     * The two prefix sets never overlap: vfsfile:, vfszip: and vfsmemory: have no colon as their
     * fourth character, so none of them starts with vfs:.
     */
    public static boolean isVfsLocation(final String location) {
        return isVfs3Location(location) || isVfsLegacyLocation(location);
    }
    
    private static boolean isVfs3Location(final String location) {
        return startsWithAny(location, VfsLocator.VFS3_PREFIXES);
    }
    
    private static boolean isVfsLegacyLocation(final String location) {
        return startsWithAny(location, VfsLocator.VFS_PREFIXES);
    }
    
    private static boolean startsWithAny(final String location, final String[] prefixes) {
        for (final String prefix : prefixes) {
            if (location.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes each listed prefix through StringUtil.replace; example:
     * vfszip:/opt/app.war/x/Foo.class becomes /opt/app.war/x/Foo.class.
     */
    private static String stripPrefixes(final String location, final String[] prefixes) {
        String s = location;
        for (final String prefix : prefixes) {
            s = StringUtil.replace(s, prefix, "");
        }
        return s;
    }
    
    /**
     * Callers should first confirm the string with isVfsLocation, since anything not starting with
     * vfs: is treated as a legacy URL.
     */
    public static String getVfsLocation(final String location, final ClassLoader loader) {
        if (isVfs3Location(location)) {
            return getVfs3Location(location, loader);
        }
        return getVfsLegacyLocation(location, loader);
    }
    
    private static String getVfs3Location(final String location, final ClassLoader loader) {
        try {
            final Class<?> vfsClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
            final Method getPhysicalFile = vfsClass.getMethod("getPhysicalFile");
            // new URL throws unless a handler for the vfs protocol is installed, which leads to
            // the fallback; getContent must return a VirtualFile for the reflective call to
            // succeed.
            final URL url = new URL(location);
            final URLConnection connection = url.openConnection();
            final Object virtualFile = connection.getContent();
            return getPhysicalPath(getPhysicalFile, virtualFile);
        }
        catch (Exception ex) {
            if (VfsLocator.vfs3ErrorCount < 5) {
                LoggerUtil.logToService(new StringBuilder().append("ClassUtil: Unable to extract VFS3 resource name for: ").append(location).toString());
                ++VfsLocator.vfs3ErrorCount;
            }
            // The fallback strips only vfs: and keeps the rest of the URL as the path.
            return stripPrefixes(location, VfsLocator.VFS3_PREFIXES);
        }
    }
    
    private static String getVfsLegacyLocation(final String location, final ClassLoader loader) {
        try {
            final Class<?> vfsClass = Class.forName("org.jboss.vfs.VirtualFile", true, loader);
            final Method getPhysicalFile = vfsClass.getMethod("getPhysicalFile");
            final Class<?> vfsFactoryClass = Class.forName("org.jboss.vfs.VFS", true, loader);
            final Method getChild = vfsFactoryClass.getMethod("getChild", String.class);
            // getChild is static, hence the null target; the full URL string, prefix included, is
            // passed as the name.
            final Object virtualFile = getChild.invoke(null, location);
            return getPhysicalPath(getPhysicalFile, virtualFile);
        }
        catch (Exception ex) {
            if (VfsLocator.vfsLegacyErrorCount < 5) {
                LoggerUtil.logToService(new StringBuilder().append("ClassUtil: Unable to extract VFS legacy resource name for: ").append(location).toString());
                ++VfsLocator.vfsLegacyErrorCount;
            }
            return stripPrefixes(location, VfsLocator.VFS_PREFIXES);
        }
    }
    
    /**
     * A non-File result throws ClassCastException and a null one throws NullPointerException; both
     * callers catch these as Exception.
     */
    private static String getPhysicalPath(final Method getPhysicalFile, final Object virtualFile) throws IllegalAccessException, InvocationTargetException {
        final File file = (File)getPhysicalFile.invoke(virtualFile);
        return file.getAbsolutePath();
    }
    
    static {
        VFS_PREFIXES = new String[] { "vfsfile:", "vfszip:", "vfsmemory:" };
        VFS3_PREFIXES = new String[] { "vfs:" };
        VfsLocator.vfsLegacyErrorCount = 0;
        VfsLocator.vfs3ErrorCount = 0;
    }
}
