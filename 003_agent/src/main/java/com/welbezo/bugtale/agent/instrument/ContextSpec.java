package com.welbezo.bugtale.agent.instrument;

/**
 * Holds information about a context method.
 */
public final class ContextSpec
{
    /**
     * Context hash
     */
    public final long contextHash;

    /**
     * Is this a strong context call
     */
    public final boolean strong;

    public ContextSpec(long contextHash, boolean strong)
    {
        this.contextHash = contextHash;
        this.strong = strong;
    }
}
