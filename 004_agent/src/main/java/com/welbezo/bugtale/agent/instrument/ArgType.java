/*
 * Holds one JVM type descriptor and its numeric sort code, as MethodInfo's parser produces them.
 */
package com.welbezo.bugtale.agent.instrument;

public final class ArgType {
    public final String descriptor;
    public final int sort;

    ArgType(String descriptor, String type, int sort) {
        this.descriptor = descriptor;
        this.sort = sort;
    }
}
