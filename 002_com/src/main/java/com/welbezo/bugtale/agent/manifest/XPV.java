package com.welbezo.bugtale.agent.manifest;

import java.util.List;
import java.util.jar.Manifest;

/**
 * XPV - Service for version detection from JAR/WAR/EAR/Class/Directory paths.
 *
 * <p>Extracts the version in the MANIFEST file of the JAR/WAR/EAR/Class/Directory
 * by checking in order:
 * <ol>
 *   <li>"Bundle-Version"</li>
 *   <li>"Implementation-Version"</li>
 * </ol>
 * </p>
 */
public class XPV {

    private static final String[] VERSION_ATTRIBUTES = {
        "Bundle-Version",
        "Implementation-Version"
    };

    /**
     * Given a jar/war/ear/class/directory path, this method returns the version string
     * by searching within the manifest for the attributes in order.
     * i.e. "Bundle-Version" and "Implementation-Version".
     *
     * @param path the JAR/WAR/EAR/Class/Directory path from which version needs to be extracted
     * @return The version found in the MANIFEST of the jar/directory or null if none found
     */
    public static String EV(String path) {
        List<Manifest> manifests = JMP.EM(new String[]{path});
        return JMP.EFAV(manifests, VERSION_ATTRIBUTES);
    }
}
