package com.welbezo.bugtale.agent.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostThreadFieldsTest {
    @Test
    void trackerWritesAndReadsTheHostsThreadFields() {
        Thread thread = new Thread(() -> { });
        assertFalse(ThreadCallTracker.isTracked(thread));
        ThreadCallTracker.startTracking(thread);
        assertTrue(ThreadCallTracker.isTracked(thread));
        ThreadCallTracker.incrementCallCount(thread);
        ThreadCallTracker.incrementCallCount(thread);
        ThreadCallTracker.markTimeStart(thread);
        assertEquals(2L, thread.crti$);
    }
}
