package com.welbezo.bugtale.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

/** The two out-of-process workers (004's through a.tvm.TT, 003's through tracing.ClassTransformer), started as the README says. */
class WorkersTest {

    @ParameterizedTest
    @ValueSource(strings = {"com.welbezo.bugtale.agent.exceptiontrack.FrameIndexRegistry", "com.welbezo.bugtale.agent.tracing.tvm.M"})
    void workerInstrumentsDroppedClassesWithFrameRecordsPicksUpMoreOnAlrmAndEndsWithTheHeartbeat(String worker) throws Exception {
        File ipc = Files.createTempDirectory("ipc").toFile();
        File live = new File(ipc, "live");
        live.createNewFile();
        drop(ipc, "a", "com/melvelio/Tester");
        drop(ipc, "b", "app/launch/Launcher");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "--patch-module", "java.base=target/host-patch", "-Xbootclasspath/a:target/classes",
                "-cp", "target/classes", worker,
                ipc.getPath() + "/gen/", "com/welbezo/bugtale/agent", "app", "0", ipc.getPath(), "work", "x", "0", "0", "0", "0", "0", "0", "0", "0", "-1", "0")
                .redirectErrorStream(true).redirectOutput(new File(ipc, "log")).start();
        try {
            check(ipc, "a", "com/melvelio/Tester");
            check(ipc, "b", "app/launch/Launcher");
            assertTrue(new File(ipc, "ready").exists());
            // the method dispatch class the instrumented code calls, generated under the base and parent path
            assertTrue(new File(ipc, "gen/com/welbezo/bugtale/agent/f/Inst2$0.class").exists());

            drop(ipc, "c", "app/attach/LogUploader");
            live.setLastModified(System.currentTimeMillis());
            new ProcessBuilder("kill", "-ALRM", Long.toString(p.pid())).start().waitFor();
            check(ipc, "c", "app/attach/LogUploader");

            live.delete();
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue(), Files.readString(new File(ipc, "log").toPath()));
        } finally {
            p.destroyForcibly();
        }
    }

    // the input layout: vmIndex, insts, name, the three flags (the first marks a first-party class), class bytes
    private static void drop(File ipc, String file, String name) throws Exception {
        byte[] bytes = WorkersTest.class.getResourceAsStream("/" + name + ".class").readAllBytes();
        File tmp = new File(ipc, file + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(0);
            out.writeInt(7);
            out.writeInt(name.length());
            out.writeBytes(name);
            out.write(new byte[] {1, 0, 0});
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        new File(ipc, "input").mkdirs();
        assertTrue(tmp.renameTo(new File(ipc, "input/" + file)));
    }

    // waits for the output, verifies and loads its class and reads one frame record per method with code
    private static void check(File ipc, String file, String name) throws Exception {
        File out = new File(ipc, "output/" + file);
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.exists(), file);
        List<String> keys = new ArrayList<>();
        byte[] bytes;
        try (DataInputStream in = new DataInputStream(new FileInputStream(out))) {
            bytes = new byte[in.readInt()];
            in.readFully(bytes);
            for (int records = in.readInt(); records > 0; records--) {
                in.readLong();
                assertEquals(7, in.readInt());
                keys.add(new String(in.readNBytes(in.readInt())));
                in.readInt();
                in.skipBytes(4 * in.readInt());
                for (int names = in.readInt(); names > 0; names--) {
                    in.skipBytes(in.readInt());
                }
            }
            assertEquals(-1, in.read());
        }
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        for (MethodNode m : cn.methods) {
            new Analyzer<>(new SimpleVerifier(Type.getObjectType(cn.name), Type.getObjectType(cn.superName), false)).analyze(cn.name, m);
            assertTrue(m.instructions.size() == 0 || keys.contains(name + "." + m.name + m.desc), m.name);
        }
        Class<?> loaded = new ClassLoader(WorkersTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
            }
        }.define();
        assertEquals(cn.methods.stream().filter(m -> !m.name.equals("<clinit>")).count(), loaded.getDeclaredMethods().length + loaded.getDeclaredConstructors().length);
    }
}
