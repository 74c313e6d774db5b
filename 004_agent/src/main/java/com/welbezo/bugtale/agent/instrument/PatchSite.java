package com.welbezo.bugtale.agent.instrument;

/**
 * A final, immutable description of a single call site to patch: the LogFace ID to
 * set, the context hash it applies to, the callee key and the call's occurrence
 * number within the method.
 */
public final class PatchSite {
    public final int logFaceId;
    public final long contextHash;
    public final String className;
    public final int methodIndex;

    public PatchSite(final int logFaceId,
                     final long contextHash,
                     final String className,
                     final int methodIndex) {
        this.logFaceId = logFaceId;
        this.contextHash = contextHash;
        this.className = className;
        this.methodIndex = methodIndex;
    }
}
