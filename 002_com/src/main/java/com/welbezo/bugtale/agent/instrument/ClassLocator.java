/*
 * Turns a class name and its loader into the place it was loaded from: a directory for loose
 * classes, an archive path for jars, or the empty string when nothing can be found.
 * getClassLocation finds the .class resource URL. normalizeLocation reduces that URL to a
 * canonical local path, handing OSGi and JBoss VFS URLs to OsgiLocator and VfsLocator. toClassRoot
 * then strips the package directories. Static counters shared by all callers cap how often each
 * kind of failure is logged.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class ClassLocator
{
    /**
     * Collects the locations whose canonical path failed, until normalizeLocation flushes them to
     * the log.
     */
    private static final StringBuilder logBuffer;
    private static volatile int canonicalErrorCount;
    private static volatile int generalizeErrorCount;
    private static volatile int failedResourceCount;
    private static volatile int locationErrorCount;
    private static volatile int httpWarningCount;

    /**
     * Returns the class-path root for the class, or the empty string on any failure; every
     * Throwable is caught and only the first 20 are logged.
     */
    public static String getClassLocation(final String className, final ClassLoader classLoader) {
        try {
            final String internal = JavaUtil.toInternalClassName(className);
            String locationFromLoader;
            // A null loader is resolved through the parent of the system class loader.
            if (classLoader == null) {
                locationFromLoader = getSystemLoaderLocation(internal);
            }
            else {
                // One-jar loaders get the empty string without any resource lookup.
                if (ProbeCodegen.isOneJarLoader(classLoader)) {
                    return "";
                }
                locationFromLoader = getLocationFromLoader(classLoader, internal);
            }
            final String normalizeLocation = normalizeLocation(locationFromLoader, className, classLoader);
            return toClassRoot(normalizeLocation, className);
        }
        catch (Throwable t) {
            if (ClassLocator.locationErrorCount < 20) {
                try {
                    LoggerUtil.logToService(new StringBuilder().append("RL: Unable to retrieve class location for: ").append(className).toString(), t);
                }
                catch (Exception ex) {}
                ++ClassLocator.locationErrorCount;
            }
            return "";
        }
    }
    
    /**
     * Returns the empty string, and logs a line, when the system loader or its parent is absent.
     */
    private static String getSystemLoaderLocation(final String className) {
        final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
        if (systemLoader == null) {
            LoggerUtil.logToService("RL: No system class-loader found.");
            return "";
        }
        final ClassLoader extLoader = systemLoader.getParent();
        if (extLoader == null) {
            LoggerUtil.logToService("RL: No extension class-loader found.");
            return "";
        }
        return getLocationFromLoader(extLoader, className);
    }
    
    private static String getLocationFromLoader(final ClassLoader loader, final String className) {
        final String resourceName = className + ".class";
        final URL locationUrl = findClassResource(loader, resourceName);
        if (locationUrl == null) {
            return "";
        }
        return locationUrl.toString();
    }
    
    private static URL findClassResource(final ClassLoader loader, final String resourceName) {
        if (ClassLoaderUtil.isKnownLoader(loader)) {
            return ClassLoaderUtil.getResourceSafely(loader, resourceName);
        }
        return loader.getResource(resourceName);
    }
    
    /**
     * Maps a resource URL string to a local path; each branch either gives up with the empty
     * string or rewrites s before the final canonicalization. Example:
     * jar:file:/lib/a.jar!/com/x/Foo.class is cut at the '!' and loses its scheme, leaving
     * /lib/a.jar.
     */
    private static String normalizeLocation(final String location, final String className, final ClassLoader loader) {
        if (location.length() == 0) {
            return "";
        }
        // HTTP URLs are not resolved, and only the first five are logged.
        if (location.startsWith("http:")) {
            if (ClassLocator.httpWarningCount < 5) {
                try {
                    LoggerUtil.logToService(new StringBuilder().append("RL: HTTP URI encountered, left unhandled: ").append(location).toString());
                }
                catch (Exception ex) {}
                ++ClassLocator.httpWarningCount;
            }
            return "";
        }
        // Only %20 is decoded; other percent escapes stay in the path.
        String s = StringUtil.replace(location, "%20", " ");
        if (s.startsWith("file:")) {
            s = StringUtil.replace(s, "file:", "");
        }
        else if (s.startsWith("jar:file:")) {
            // 33 is the character '!', which separates the archive from the entry inside it;
            // without one, s keeps its jar:file: prefix.
            final int n = s.indexOf(33);
            if (n != -1) {
                s = s.substring(0, n);
                s = StringUtil.replace(s, "jar:file:", "");
            }
        }
        else if (s.startsWith("jrt:")) {
            return "";
        }
        else if (s.startsWith("bundle:")) {
            // For an OSGi bundle URL, the bundle's own location string replaces the URL and is
            // normalized again.
            s = OsgiLocator.getOsgiBundleLocation(className, loader);
            s = normalizeLocation(s, className, loader);
        }
        else if (s.startsWith("bundleresource:")) {
            return "";
        }
        else if (VfsLocator.isVfsLocation(s)) {
            // A VFS URL is resolved to a physical path, which is then normalized again.
            s = VfsLocator.getVfsLocation(s, loader);
            s = normalizeLocation(s, className, loader);
        }
        else if (s.contains("jarentry:") && StringUtil.endsWith(s, '!')) {
            // For a string ending in '!', the text between the last jarentry: marker and that '!'
            // is taken as the path.
            final int n2 = s.lastIndexOf("jarentry:");
            s = s.substring(n2 + "jarentry:".length(), s.length() - 1);
            s = normalizeLocation(s, className, loader);
        }
        try {
            // If canonicalization fails, s is still returned as it was before this call.
            s = new File(s).getCanonicalPath();
        }
        catch (IOException ex2) {
            // Failures are collected and logged in batches
            if (ClassLocator.failedResourceCount == 75) {
                ClassLocator.logBuffer.append(location);
                LoggerUtil.logToService(ClassLocator.logBuffer.toString());
                ClassLocator.logBuffer.setLength(0);
                ClassLocator.failedResourceCount = 0;
            }
            else {
                if (ClassLocator.failedResourceCount == 0) {
                    ClassLocator.logBuffer.append("RL: Failed resources: ");
                }
                ClassLocator.logBuffer.append(location);
                ClassLocator.logBuffer.append(", ");
                ++ClassLocator.failedResourceCount;
            }
        }
        return s;
    }
    
    /**
     * Paths that do not end in .class, such as jar paths, pass through with only the PlatformUtil
     * reformatting.
     */
    private static String toClassRoot(final String location, final String className) {
        if (location.length() == 0) {
            return "";
        }
        String s = PlatformUtil.toCanonicalOSLocation(location);
        if (s.endsWith(".class")) {
            // Walk up one directory per name segment to reach the class-path root
            File file = new File(s);
            // Example: /app/classes/com/x/Foo.class for com.x.Foo has three name segments, so
            // three parents are taken, giving /app/classes.
            for (int length = className.split("\\.").length, i = 0; i < length; ++i) {
                file = file.getParentFile();
                // Running out of parents means the path is shorter than the package depth; the
                // first 50 such cases are logged.
                if (file == null) {
                    if (ClassLocator.generalizeErrorCount < 50) {
                        try {
                            LoggerUtil.logToService(new StringBuilder().append("RL: Unable to generalize path: ").append(location).append(", for class: ").append(className).toString());
                        }
                        catch (Exception ex) {}
                        ++ClassLocator.generalizeErrorCount;
                    }
                    return "";
                }
            }
            try {
                s = file.getCanonicalPath();
            }
            catch (IOException ex2) {
                if (ClassLocator.canonicalErrorCount < 50) {
                    try {
                        LoggerUtil.logToService(new StringBuilder().append("RL: Unable to retrieve canonical path: ").append(location).append(", for class: ").append(className).toString(), ex2);
                    }
                    catch (Exception ex3) {}
                    ++ClassLocator.canonicalErrorCount;
                }
                return "";
            }
        }
        return PlatformUtil.toCanonicalOSLocation(s);
    }
    
    static {
        logBuffer = new StringBuilder();
        ClassLocator.canonicalErrorCount = 0;
        ClassLocator.generalizeErrorCount = 0;
        ClassLocator.failedResourceCount = 0;
        ClassLocator.locationErrorCount = 0;
        ClassLocator.httpWarningCount = 0;
    }
}
