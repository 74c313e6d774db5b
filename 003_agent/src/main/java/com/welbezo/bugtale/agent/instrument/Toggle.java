/*
 * Holds one mutable boolean flag, false when constructed.
 */
package com.welbezo.bugtale.agent.instrument;

public final class Toggle {
    public boolean enabled = false;

    public Toggle() {
    }
}
