/*
 * A named handle that also carries the slot index assigned by MH.cctx, which recordDouble and
 * recordLong pass on to tryUpdate; toString puts "Context: " before namespace, id and name.
 */
package com.welbezo.bugtale.agent.instrument;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;

public class MetricContext extends NamedInstrumentHandle implements TakipiInternalP1Context {
    private final int index;

    public MetricContext(String namespace, String id, long handle, String name, int index) {
        super(namespace, id, handle, name);

        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        return "Context: " + super.toString();
    }
}
