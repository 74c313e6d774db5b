package com.welbezo.bugtale.agent.sdk.v1;

import static org.junit.jupiter.api.Assertions.*;

import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p5.core.contexts.TakipiInternalP5Context;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;
import com.welbezo.bugtale.agent.instrument.MetricStore;
import java.util.Collections;
import host.HostRun;
import org.junit.jupiter.api.Test;

class TakipiSdkInterfaceTest {

    @Test
    void anSdkCallerGetsTheAgentsContextEventAndMetricsThroughTheP7Bridge() throws Exception {
        String out = HostRun.run("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent", "target/test-classes", TakipiSdkInterfaceTest.class.getName(), "");
        assertTrue(out.contains("protocol 4 EventAgentBridge ContextImpl EventImpl CountMetric AverageMetric\ncount 3 average 6.0 over 3"), out);
    }

    @Test
    void aFiredEventCarriesTheSnapshotIdAndUrlTheHostGave() throws Exception {
        String out = HostRun.run("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent", "target/test-classes", Fire.class.getName(), "");
        assertTrue(out.contains("snapshot true 1 url true http://localhost/snapshot/1"), out);
    }

    // An SDK caller fires an event and reads the snapshot that the host took of it.
    static class Fire {
        public static void main(String[] args) {
            TakipiInternalP7EventResult r = TakipiSdkInterface.createP7Bridge("ns", "app").createInternalEvent("checkout").fire("paid", false, new Object[] {"order", 42});
            System.out.println("snapshot " + r.hasSnapshot() + " " + r.getSnapshotId() + " url " + r.hasSnapshotUrl() + " " + r.getSnapshotUrl());
        }
    }

    // An SDK caller: the protocol version's bridge, one context, an event, a count and an average metric given 3, 5 and 10.
    public static void main(String[] args) {
        TakipiInternalP7AgentBridge bridge = TakipiSdkInterface.createP7Bridge("ns", "app");
        TakipiInternalP5Context context = bridge.createInternalContext(TakipiSdkInterfaceTest.class, "main", "([Ljava/lang/String;)V");
        TakipiInternalP7Event event = bridge.createInternalEvent("event");
        Object[] options = {null, null, null, null, Collections.emptySet()};
        TakipiInternalP1CountMetric count = bridge.createInternalCountMetric("count", options);
        TakipiInternalP1AverageMetric average = bridge.createInternalAverageMetric("average", options);
        for (int v : new int[] {3, 5, 10}) {
            count.increment(context, 1);
            average.update(context, v);
        }
        long c = 0, a = 0;
        for (int slot = 0; slot < 4; slot++) {
            c += MetricStore.readSnapshot(0, false, 0, 0)[slot];
            a = Math.max(a, MetricStore.readSnapshot(1, false, 0, 0)[slot]);
        }
        System.out.println("protocol " + TakipiSdkInterface.getMaxSupportedProtocolVersion() + " " + bridge.getClass().getSimpleName() + " " + context.getClass().getSimpleName() + " " + event.getClass().getSimpleName()
                + " " + count.getClass().getSimpleName() + " " + average.getClass().getSimpleName());
        System.out.println("count " + c + " average " + Float.intBitsToFloat((int) (a >> 32)) + " over " + (int) a);
    }
}
