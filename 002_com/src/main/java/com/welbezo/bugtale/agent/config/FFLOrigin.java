package com.welbezo.bugtale.agent.config;

/**
 * Where a frames-list fix-up was asked for: the frame runtime (F) or the stack hasher (HS).
 */
public enum FFLOrigin {
    F, HS
}
