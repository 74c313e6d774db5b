package com.welbezo.bugtale.agent.manifest;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * JMP - Shared utility methods for reading and parsing JAR/WAR/EAR manifests.
 */
public class JMP {

    public static final String LINE_SEP = System.getProperty("line.separator");
    private static final int MAX_EAR_HIERARCHY = 7;

    /**
     * Loads all manifest resources from a classloader's "META-INF/MANIFEST.MF".
     */
    public static List<Manifest> EM(ClassLoader classLoader) {
        List<Manifest> manifests = new ArrayList<Manifest>();
        try {
            Enumeration<URL> urls = classLoader.getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                try {
                    manifests.add(new Manifest(((URL) urls.nextElement()).openStream()));
                } catch (Exception e) {
                    LoggerUtil.logToService("EarManifestParser: failed to retrieve manifest from classLoader: " + classLoader.toString());
                }
            }
            return manifests;
        } catch (Exception e) {
            LoggerUtil.logToService("EarManifestParser: Unable to load resources from classLoader: " + classLoader.toString());
            return Collections.emptyList();
        }
    }

    /**
     * Formats all main attributes of a manifest, each on its own tab-indented line.
     */
    public static String rFM(String jarPath) {
        Manifest manifest = ESM(jarPath);
        if (manifest == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
            sb.append(LINE_SEP).append("\t");
            sb.append(entry.getKey() + ": " + entry.getValue().toString());
        }
        return sb.toString();
    }

    /**
     * Iterates over jar/war/ear files and retrieves their manifests.
     */
    public static List<Manifest> EM(String[] paths) {
        List<Manifest> manifests = new ArrayList<Manifest>();
        if (paths == null) {
            return manifests;
        }
        for (String path : paths) {
            if (path.isEmpty()) {
                continue;
            }
            String resolvedPath = unwrapWarPath(path);

            if (JavaUtil.isJarResourceName(resolvedPath)) {
                Manifest mf = readJarManifest(resolvedPath);
                if (mf != null) {
                    manifests.add(mf);
                }
            } else {
                String effectivePath = resolvedPath;
                if (isZippedJarPath(resolvedPath)) {
                    effectivePath = extractZipPath(resolvedPath);
                }
                manifests.addAll(readManifestFiles(effectivePath));
            }
        }
        return manifests;
    }

    /**
     * Returns the first manifest found for the given path, or null if none.
     */
    public static Manifest ESM(String jarPath) {
        List<Manifest> manifests = EM(new String[]{jarPath});
        if (manifests == null || manifests.isEmpty()) {
            return null;
        }
        return manifests.get(0);
    }

    /**
     * Extracts the First Available Value from multiple attributes across multiple manifests.
     */
    public static String EFAV(Iterable<Manifest> manifests, String[] attrNames) {
        if (manifests == null) {
            return null;
        }
        for (Manifest manifest : manifests) {
            for (String attrName : attrNames) {
                String value = getAttributeValue(manifest, attrName);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Extracts the Deployment Name: the first deployment name attribute found across the manifests.
     */
    public static String EDN(Iterable<Manifest> manifests) {
        return EFAV(manifests, new String[]{"Harness-Deployment-Name"});
    }

    /**
     * Extracts the values of given main attributes of a manifest.
     */
    public static String[] EAAV(Manifest manifest, String[] attrNames) {
        if (manifest == null) {
            return null;
        }
        String[] attrValues = new String[attrNames.length];
        int i = 0;
        for (String attrName : attrNames) {
            attrValues[i++] = getAttributeValue(manifest, attrName);
        }
        return attrValues;
    }

    /**
     * Extracts the value of a given main attribute of a manifest.
     */
    private static String getAttributeValue(Manifest manifest, String attribute) {
        if (manifest == null) {
            return null;
        }
        try {
            Attributes mainAttributes = manifest.getMainAttributes();
            String value = mainAttributes.getValue(attribute);
            return StringUtil.emptyAsNull(value);
        } catch (Exception e) {
            LoggerUtil.logToService("EarManifestParser: failed to retrieve attributes from manifest: " + manifest.toString());
        }
        return null;
    }

    /**
     * Reads the manifest of a jar file using JarFile.
     */
    private static Manifest readJarManifest(String jarFile) {
        Manifest manifest = null;
        File file = new File(jarFile);
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        JarFile jar = null;
        try {
            jar = new JarFile(jarFile);
            manifest = jar.getManifest();
            if (manifest == null) {
                LoggerUtil.logToService("EarManifestParser: Manifest not found in jarFile: " + jarFile);
            }
        } catch (Exception e) {
            LoggerUtil.logToService("EarManifestParser: Unable to load jarFile: " + jarFile, e);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (Exception e) {
                    LoggerUtil.logToService("EarManifestParser: Unable to close jarFile: " + jarFile, e);
                }
            }
        }
        return manifest;
    }

    /**
     * Reads the manifest files found for a directory path.
     */
    private static List<Manifest> readManifestFiles(String path) {
        List<Manifest> manifests = new ArrayList<Manifest>();
        List<File> files = findManifestFiles(path, MAX_EAR_HIERARCHY);
        for (File file : files) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                manifests.add(new Manifest(is));
            } catch (IOException e) {
                LoggerUtil.logToService("EarManifestParser: Unable read manifest from input stream: " + file.getName(), e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    LoggerUtil.logToService("EarManifestParser: Unable to close input stream: " + file.getName(), e);
                }
            }
        }
        return manifests;
    }

    /**
     * Collects readable META-INF/MANIFEST.MF files in the path and its parent
     * directories, up to MAX_EAR_HIERARCHY levels.
     */
    private static List<File> findManifestFiles(String path, int hierarchy) {
        List<File> files = new ArrayList<File>();
        File searchFile = new File(path);
        int count = MAX_EAR_HIERARCHY;
        while (count != 0 && searchFile != null) {
            File manifestFile = new File(searchFile, "/META-INF/MANIFEST.MF");
            if (manifestFile.canRead()) {
                files.add(manifestFile);
            }
            count--;
            searchFile = searchFile.getParentFile();
        }
        return files;
    }

    /**
     * Extracts the war file path from a "war:file:" location ending in ".war*&#47;".
     */
    private static String unwrapWarPath(String path) {
        try {
            String warUnpackedString = "war:file:";
            int index = path.indexOf(warUnpackedString);
            if (index == -1) {
                return path;
            }
            String warFileExt = ".war*/";
            int startIndex = index + warUnpackedString.length();
            int endIndex = path.indexOf(warFileExt, startIndex);
            if (endIndex == -1) {
                return path;
            }
            return path.substring(startIndex, endIndex + 4);
        } catch (Exception e) {
            LoggerUtil.logToService("EarManifestParser: Unable to find unpacked war path: ", e);
            return path;
        }
    }

    private static boolean isZippedJarPath(String path) {
        return path.contains("zip:") && path.endsWith(".jar!");
    }

    // Strips everything up to the last "zip:" and the trailing '!'
    private static String extractZipPath(String path) {
        int startIndex = path.lastIndexOf("zip:");
        return path.substring(startIndex + 4, path.length() - 1);
    }
}
