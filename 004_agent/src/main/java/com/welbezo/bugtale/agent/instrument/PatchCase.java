package com.welbezo.bugtale.agent.instrument;

/**
 * Associates a specific execution context hash with the LogFace ID to set when
 * that hash matches. Used during bytecode emission to build the ID dispatch.
 */
final class PatchCase {
    final int logFaceId;
    final long contextHash;

    PatchCase(final int logFaceId,
              final long contextHash) {
        this.logFaceId = logFaceId;
        this.contextHash = contextHash;
    }
}
