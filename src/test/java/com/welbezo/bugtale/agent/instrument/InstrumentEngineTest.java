package com.welbezo.bugtale.agent.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.config.ConfigBuilder;
import com.welbezo.bugtale.agent.config.TT;
import java.util.Arrays;
import host.HostRun;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

class InstrumentEngineTest {

    // per level bit, the class and method its pass instruments (made-up classes with those names), and a field the pass reads
    private static final String[][] PASSES = {
            {"java/util/logging/Logger", "log", "(Ljava/util/logging/LogRecord;)V"},
            {"ch/qos/logback/classic/util/LogbackMDCAdapter", "put", "(Ljava/lang/String;Ljava/lang/String;)V", "copyOnThreadLocal", "Ljava/lang/ThreadLocal;"},
            {"ch/qos/logback/classic/Logger", "filterAndLog_1", "(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Throwable;)V"},
            {"javax/servlet/GenericServlet", "init", "(Ljavax/servlet/ServletConfig;)V"},
            {"io/undertow/servlet/spec/HttpServletResponseImpl", "getWriter", "()Ljava/io/PrintWriter;"},
            {"javax/servlet/http/HttpServlet", "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"},
            {"sample/Trace", "getStackTrace", "()[Ljava/lang/StackTraceElement;"}};

    @Test
    void eachLevelBitRewritesTheMethodItsPassTargetsAndAClassItCannotReadComesBackAsItWas() throws Exception {
        String out = HostRun.run("ct,BaseName=target/classes/,ParentPath=com/welbezo/bugtale/agent", System.getProperty("java.class.path"), InstrumentEngineTest.class.getName(), "");
        for (int bit = 0; bit < PASSES.length; bit++) {
            assertTrue(out.contains("bit " + bit + ": " + PASSES[bit][0] + "." + PASSES[bit][1] + " rewritten, the other passes leave it\n"), out);
        }
        assertTrue(out.contains("unreadable class returned as it was: true"), out);
    }

    // Under the host's stand-in (the passes ask it for their probe slots): each bit alone, then all the others.
    public static void main(String[] args) {
        for (int bit = 0; bit < PASSES.length; bit++) {
            String[] pass = PASSES[bit];
            byte[] in = sample(pass);
            byte[] out = InstrumentEngine.instrument(in, false, Opcodes.ACC_PUBLIC, pass[0], 1 << bit, new ClassVersion(in));
            byte[] others = InstrumentEngine.instrument(in, false, Opcodes.ACC_PUBLIC, pass[0], 0x7f & ~(1 << bit), new ClassVersion(in));
            if (size(out, pass) > size(in, pass) && size(others, pass) == size(in, pass)) {
                System.out.println("bit " + bit + ": " + pass[0] + "." + pass[1] + " rewritten, the other passes leave it");
            }
        }
        byte[] in = sample(PASSES[0]);
        byte[] broken = Arrays.copyOf(in, in.length - 20);
        System.out.println("unreadable class returned as it was: " + (broken == InstrumentEngine.instrument(broken, false, Opcodes.ACC_PUBLIC, PASSES[0][0], 1, new ClassVersion(in))));
    }

    private static byte[] sample(String[] pass) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, pass[0], null, "java/lang/Object", null);
        if (pass.length > 3) {
            cw.visitField(Opcodes.ACC_PRIVATE, pass[3], pass[4], null, null);
        }
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, pass[1], pass[2], null, null);
        mv.visitCode();
        Type ret = Type.getReturnType(pass[2]);
        if (ret.getSort() == Type.VOID) {
            mv.visitInsn(Opcodes.RETURN);
        } else {
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static int size(byte[] bytes, String[] pass) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        for (MethodNode m : cn.methods) {
            if (m.name.equals(pass[1]) && m.desc.equals(pass[2])) {
                return m.instructions.size();
            }
        }
        return -1;
    }
}
