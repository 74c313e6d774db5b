package com.welbezo.bugtale.agent.config;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.config.tvm.HS;
import com.welbezo.bugtale.agent.config.tvm.N;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;
import com.welbezo.bugtale.agent.frames.v2.TVMOperationsImpl;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
    void fastFlushThresholdIsRoundedUpToAFrameCountMask() {
        ConfigBuilder builder = new ConfigBuilder();
        builder.setFastFlushThreshold(129);
        assertEquals(255, builder.build().fFTM);
    }

    @Test
    void tInstrumentsTesterSoItVerifiesLoadsAndItsThrowReachesTheExceptionHook() throws Exception {
        ConfigBuilder liteFrames = new ConfigBuilder();
        liteFrames.setLogMode(true);
        liteFrames.setDebugLogging(true);
        TT.c = liteFrames.build();
        byte[] in;
        try (InputStream s = TTJobsTest.class.getResourceAsStream("/com/melvelio/Tester.class")) {
            in = s.readAllBytes();
        }
        byte[] out = TT.t(0, "com/melvelio/Tester", in, false, false, false, false, new String[0], new String[0], 0, false, false, false);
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

        ClassLoader fresh = new ClassLoader(TTJobsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("com.melvelio.Tester") ? defineClass(name, out, 0, out.length) : super.loadClass(name, resolve);
            }
        };
        Method handleOption = fresh.loadClass("com.melvelio.Tester").getDeclaredMethod("handleOption", char.class);
        handleOption.setAccessible(true);
        HS.HIT_COUNTER = 0;
        // the thrown NullPointerException reaches the host's exception hook, a native here
        Throwable e = assertThrows(InvocationTargetException.class, () -> handleOption.invoke(null, '1')).getCause();
        assertInstanceOf(UnsatisfiedLinkError.class, e);
        assertEquals(EH.class.getName() + ".t", e.getStackTrace()[0].getClassName() + "." + e.getStackTrace()[0].getMethodName());
    }

    @Test
    void tWithFullFramesHandsTheCaughtThrowToTheFrameRuntime() throws Exception {
        ConfigBuilder fullFrames = new ConfigBuilder();
        fullFrames.setDebugLogging(true);
        TT.c = fullFrames.build();
        byte[] in;
        try (InputStream s = TTJobsTest.class.getResourceAsStream("/com/melvelio/Tester.class")) {
            in = s.readAllBytes();
        }
        byte[] out = TT.t(0, "com/melvelio/Tester", in, false, false, false, false, new String[0], new String[0], 0, false, false, false);
        ClassNode cn = new ClassNode();
        new ClassReader(out).accept(cn, 0);
        boolean gCF = false, catchHook = false;
        for (MethodNode m : cn.methods) {
            new Analyzer<>(new SimpleVerifier(Type.getObjectType(cn.name), Type.getObjectType(cn.superName), false)).analyze(cn.name, m);
            for (AbstractInsnNode i : m.instructions) {
                if (i instanceof MethodInsnNode) {
                    gCF |= ((MethodInsnNode) i).owner.equals(F.INTERNAL_NAME) && ((MethodInsnNode) i).name.equals("gCF");
                    catchHook |= ((MethodInsnNode) i).owner.equals(N.INTERNAL_NAME) && ((MethodInsnNode) i).name.equals(N.CH_CATCH_HANDLER_NAME);
                }
            }
        }
        assertTrue(gCF && catchHook);
        assertInstanceOf(TVMOperationsImpl.class, TT.tvmOperations);

        ClassLoader fresh = new ClassLoader(TTJobsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("com.melvelio.Tester") ? defineClass(name, out, 0, out.length) : super.loadClass(name, resolve);
            }
        };
        Method handleOption = fresh.loadClass("com.melvelio.Tester").getDeclaredMethod("handleOption", char.class);
        handleOption.setAccessible(true);
        // not a reported hit (one in ten is), so the throw goes on to Tester's catch and its catch hook
        HS.HIT_COUNTER = 1;
        assertEquals(true, handleOption.invoke(null, '1'));
    }
}
