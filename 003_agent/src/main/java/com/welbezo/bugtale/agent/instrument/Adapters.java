/*
 * Holds three ValueReporter references, each null when constructed.
 */
package com.welbezo.bugtale.agent.instrument;

public final class Adapters {
    public ValueReporter primary = null;
    public ValueReporter secondary = null;
    public ValueReporter tertiary = null;

    public Adapters() {
    }
}
