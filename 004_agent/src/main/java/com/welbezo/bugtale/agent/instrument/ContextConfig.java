/*
 * Immutable pair of a context hash and a flag; strong false selects the weak path in
 * ContextMethodInstrumenter.
 */
package com.welbezo.bugtale.agent.instrument;

public final class ContextConfig {

    public final long contextHash;
    public final boolean strong;

    public ContextConfig(long contextHash, boolean strong) {
        this.contextHash = contextHash;
        this.strong = strong;
    }
}
