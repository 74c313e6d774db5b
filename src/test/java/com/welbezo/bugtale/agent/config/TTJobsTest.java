package com.welbezo.bugtale.agent.config;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.config.tvm.N;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

class TTJobsTest {

    @Test
    void cSetsTheConfigAndStopsAtTheHostsFirstNative() {
        ConfigBuilder builder = new ConfigBuilder();
        builder.setMaxSpanDepth(7);
        assertThrows(UnsatisfiedLinkError.class, () -> TT.c(builder));
        assertEquals(7, TT.c.mSPD);
    }

    @Test
    void ucKeepsTheConfigAndMergesTheUpdate() {
        ConfigBuilder update = new ConfigBuilder();
        update.setNoBytecodeTransform(true);
        TT.uc(update);
        assertTrue(TT.c.nBT);
    }

    @Test
    void tInstrumentsTesterSoItVerifiesAndCallsTheExceptionHook() throws Exception {
        byte[] in;
        try (InputStream s = TTJobsTest.class.getResourceAsStream("/com/melvelio/Tester.class")) {
            in = s.readAllBytes();
        }
        byte[] out = TT.t(0, "com/melvelio/Tester", in, false, false, false, false, null, null, 0, false, false, false);
        assertNotNull(out);
        assertFalse(Arrays.equals(in, out));

        ClassNode cn = new ClassNode();
        new ClassReader(out).accept(cn, 0);
        boolean hooked = false;
        for (MethodNode m : cn.methods) {
            new Analyzer<>(new SimpleVerifier(Type.getObjectType(cn.name), Type.getObjectType(cn.superName), false)).analyze(cn.name, m);
            for (AbstractInsnNode i : m.instructions) {
                hooked |= i instanceof MethodInsnNode && ((MethodInsnNode) i).owner.equals(N.INTERNAL_NAME) && ((MethodInsnNode) i).name.equals("EHh");
            }
        }
        assertTrue(hooked);
    }
}
