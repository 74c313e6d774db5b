package com.welbezo.bugtale.agent.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.a.h.MH;
import org.junit.jupiter.api.Test;

class MetricBridgeTest {

    @Test
    void anSdkBridgeCreatesItsClientThroughTheHost() {
        // the host gives the client its handle and each metric its storage; without it the chain stops there
        Throwable e = assertThrows(UnsatisfiedLinkError.class, () -> new MetricBridge("ns", "app"));
        assertEquals(MH.class.getName() + ".cc", e.getStackTrace()[0].getClassName() + "." + e.getStackTrace()[0].getMethodName());
    }
}
