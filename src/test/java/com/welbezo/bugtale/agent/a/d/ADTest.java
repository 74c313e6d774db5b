package com.welbezo.bugtale.agent.a.d;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ADTest {

    @Test
    void aSDHandsTheSnapshotDataToTheApmReporterUnderBothScopes() {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        try {
            AD.aSD("summary-1", "guid-1");
        } finally {
            System.setErr(err);
        }
        String out = seen.toString();
        assertTrue(out.contains("snapshot data summary-1 = guid-1"), out);
        assertTrue(out.contains("ANALYTICS") && out.contains("SNAPSHOTS"), out);
    }
}
