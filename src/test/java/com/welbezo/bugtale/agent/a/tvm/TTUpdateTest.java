package com.welbezo.bugtale.agent.a.tvm;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.exceptiontrack.Builder;
import org.junit.jupiter.api.Test;

class TTUpdateTest {

    @Test
    void ucTakesTheUpdatedSettingAndKeepsTheRestOfTheConfig() {
        TT.config = new Builder(new String[] {"gen/", "parent", "app", "1", "0", "work", "x", "0", "0", "0", "0", "0", "0", "0", "0", "-1", "0"}).build();
        Builder update = new Builder();
        update.setNoBacktrace(true);
        TT.uc(update);
        assertTrue(TT.config.noBacktrace);
        assertEquals("parent", TT.config.parentPath);
        assertTrue(TT.config.saveLocalFrames);
        assertFalse(TT.config.enableNullCheck);
    }
}
