package com.welbezo.bugtale.agent.manifest;

import java.util.List;
import java.util.jar.Manifest;

/**
 * SAME - Service for extracting repository coordinates
 * from JAR/WAR/EAR/Class/Directory paths via Manifest Parsing.
 */
public class SAME {

    private static final String[] REPOSITORY_ATTRIBUTES = {
        "Harness-Repository-Connector-Id",
        "Harness-Repository-Ref",
        "Harness-Repository-Sources-Root"
    };

    /**
     * Given a jar/war/ear/class/directory path, this method returns the repository
     * coordinates as a string array containing [connectorId, ref, sourcesRoot],
     * read from the first manifest found. If no manifest is found, the method returns null.
     *
     * @param path the JAR/WAR/EAR/Class/Directory path from which repository
     *             coordinates are to be extracted
     * @return A String array containing [connectorId, ref, sourcesRoot];
     *         an absent attribute value is null
     */
    public static String[] eSR(String path) {
        List<Manifest> manifests = JMP.EM(new String[]{path});
        if (manifests.isEmpty()) {
            return null;
        }
        Manifest manifest = manifests.get(0);
        return JMP.EAAV(manifest, REPOSITORY_ATTRIBUTES);
    }
}
