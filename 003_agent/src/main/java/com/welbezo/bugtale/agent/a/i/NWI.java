package com.welbezo.bugtale.agent.a.i;

/**
 * Handed in as the context of a native wrapper pass (HeaderTransformer): the prefix that the
 * class's native methods are renamed under, each behind a wrapper with the old name.
 */
public class NWI {
    private final String nativeWrapperPrefix;

    public NWI(String nativeWrapperPrefix) {
        this.nativeWrapperPrefix = nativeWrapperPrefix;
    }

    public String gNWP() {
        return nativeWrapperPrefix;
    }
}
