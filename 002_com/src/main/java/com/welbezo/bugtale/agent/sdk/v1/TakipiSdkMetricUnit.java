package com.welbezo.bugtale.agent.sdk.v1;

/**
 * Units the agent's own SDK metrics are reported in.
 */
public enum TakipiSdkMetricUnit {
    NONE,
    NANOSECONDS
}
