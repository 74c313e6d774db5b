package com.welbezo.bugtale.agent.a.tvm;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.exceptiontrack.Builder;
import com.welbezo.bugtale.agent.exceptiontrack.TraceConfig;
import com.welbezo.bugtale.agent.tracing.ClassTransformer;
import org.junit.jupiter.api.Test;

class ConfigUpdateTest {

    private static final String[] ARGS = {"gen/", "parent", "app", "1", "0", "work", "x", "0", "0", "0", "0", "0", "0", "0", "0", "-1", "0"};

    // 004's a.tvm.TT.uc and 003's tracing.ClassTransformer.updateConfig
    @Test
    void anUpdateTakesTheUpdatedSettingAndKeepsTheRestOfTheConfig() {
        Builder update = new Builder();
        update.setNoBacktrace(true);
        TT.config = new Builder(ARGS).build();
        TT.uc(update);
        ClassTransformer.CONFIG = new Builder(ARGS).build();
        ClassTransformer.updateConfig(update);
        for (TraceConfig config : new TraceConfig[] {TT.config, ClassTransformer.CONFIG}) {
            assertTrue(config.noBacktrace);
            assertEquals("parent", config.parentPath);
            assertTrue(config.saveLocalFrames);
            assertFalse(config.enableNullCheck);
        }
    }
}
