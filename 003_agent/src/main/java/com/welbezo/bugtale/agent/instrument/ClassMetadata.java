package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassMetadata {

    /**
     * Map of method hash (name, desc) to an {@link Integer} of method metadata.
     */
    public final Map entries = new HashMap();

    // ------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------

    public final void addEntry(String methodHash, Integer metaData) {
        if (methodHash == null || methodHash.isEmpty()) return;
        entries.put(methodHash, metaData);
    }

    public abstract void analyze(ClassReader reader);

}
