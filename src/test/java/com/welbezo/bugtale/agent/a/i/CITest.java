package com.welbezo.bugtale.agent.a.i;

import static org.junit.jupiter.api.Assertions.*;

import host.HostRun;
import java.io.File;
import java.io.InputStream;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

class CITest {

    @Test
    void theLogStepsRewriteLog4jsCategoryWhichVerifiesLoadsAndLogs() throws Exception {
        String out = HostRun.run("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent,Steps=9",
                String.join(File.pathSeparator, "target/test-classes", jar(Logger.class), jar(ClassReader.class), jar(ClassNode.class), jar(Analyzer.class)),
                Log.class.getName(), "");
        assertTrue(out.contains("[host] pass 2 on org/apache/log4j/Category: changed\n[host] pass 10 on org/apache/log4j/Category: changed"), out);
        assertTrue(out.contains("ERROR x  - hi\njava.lang.RuntimeException: boom"), out);
        assertTrue(out.contains("verified 2 10"), out);
    }

    @Test
    void aVisitorTypeWithNoPassLeavesTheClassAsItWas() throws Exception {
        assertNull(CI.p(bytes("org/apache/log4j/Category"), 3, null, false, 0, false));
    }

    private static byte[] bytes(String name) throws Exception {
        try (InputStream in = Logger.class.getClassLoader().getResourceAsStream(name + ".class")) {
            return in.readAllBytes();
        }
    }

    private static String jar(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    // A log4j caller that logs an error with its throwable, then has ASM's verifier check each step's Category.
    static class Log {
        public static void main(String[] args) throws Exception {
            org.apache.log4j.BasicConfigurator.configure();
            Logger.getLogger("x").error("hi", new RuntimeException("boom"));
            for (int step : new int[] {CI.XMEN_CLASS_VISITOR, CI.CEREBRO_CLASS_VISITOR}) {
                ClassNode cn = new ClassNode();
                new ClassReader(CI.p(bytes("org/apache/log4j/Category"), step, null, false, 0, false).b).accept(cn, 0);
                for (MethodNode m : cn.methods) {
                    new Analyzer<>(new SimpleVerifier(Type.getObjectType(cn.name), Type.getObjectType(cn.superName), false)).analyze(cn.name, m);
                }
            }
            System.out.println("verified 2 10");
        }
    }
}
