/*
 * Stand-in for the agent's native host (the JVMTI library that loads the Java agent, calls its
 * transformer on each class load and implements its native methods), which can't be had here.
 * A java.lang.instrument agent (jar: target/bugtale-java-<version>-host.jar, built with the classes):
 *   - initialises the agent through its own entry with a config built from the agent's arguments,
 *     calling the entry and the transform method by name as the host does through JNI;
 *   - hands each application class's bytes to that transformer and returns what it gives back (also
 *     the agent classes it rewrites by name), and the logging frameworks' classes to the agent's log
 *     weaving (002 instrument.LoggingWeaveTransformer); it writes the frame classes F2/LF2 at start;
 *   - gives each native method of the agent's own classes a body calling HostNatives.call, which does
 *     the native's plain work (the application's natives stay unlinked).
 * Arguments: <transformer>[,<Name>[=<value>]...], transformer tt (002 config.TT, the default), ct
 * (003 tracing.ClassTransformer) or tvm (004 a.tvm.TT); each Name=value calls the config builder's
 * set<Name>(value), each bare Name its enable<Name>(); Steps=<mask> is the host's own: the instrumentation
 * steps' mask that it hands the transform method as its last int (0 without it; with it the logging
 * frameworks' classes outside java/ go to the transformer's steps); Visitors=<type>[:<type>...] are the
 * a.i.CI visitor types it runs through CI.p on each class as it loads, before the transformer.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.welbezo.bugtale.agent.a.i.CI;
import com.welbezo.bugtale.agent.a.i.IR;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.tvm.TC;
import com.welbezo.bugtale.agent.instrument.FWrapperGenerator;
import com.welbezo.bugtale.agent.instrument.LeafWrapperGenerator;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class HostStandIn implements ClassFileTransformer {
    // the agent's log weaving, which the host applies to the logging frameworks' classes it names
    private static final String WEAVER = "com.welbezo.bugtale.agent.instrument.LoggingWeaveTransformer";
    // transformer: class, entry, transform method, the transform call's boolean arguments in order
    // (X: whether the class is a Throwable, whose constructors 002 stamps with the class hash),
    // the agent's own classes it rewrites as they load (the frame factory and the frame layout constants)
    private static final String[][] TRANSFORMERS = {
            {"tt", "com.welbezo.bugtale.agent.config.TT", "c", "t", "TFFFXFF", "com/welbezo/bugtale/agent/a/tvm/FC com/welbezo/bugtale/agent/a/tvm/FLC"},
            {"ct", "com.welbezo.bugtale.agent.tracing.ClassTransformer", "init", "transform", "TFF", "com/welbezo/bugtale/agent/a/tvm/FC com/welbezo/bugtale/agent/a/tvm/FLC"},
            {"tvm", "com.welbezo.bugtale.agent.a.tvm.TT", "initialize", "transform", "TFF", "com/welbezo/bugtale/agent/a/tvm/FC com/welbezo/bugtale/agent/a/tvm/FLC"}};
    private static final String AGENT = "com/welbezo/bugtale/";
    private static final String[] NOT_APPLICATION = {"java/", "javax/", "jdk/", "sun/", "com/sun/", AGENT, "host/"};

    private final Method transform;
    private static int steps;
    private static int[] visitors = {};
    // 003's and 004's transformers instrument through 002's locals pipeline, whose frame classes
    // 002's TT writes into the agent's frame factory
    private final Method frameRewrite;
    private final String flags;
    private final List<String> agentClasses;
    private final Constructor<?> weaver;
    private final Map<?, ?> logClasses;

    HostStandIn(Method transform, String flags, String agentClasses) throws Exception {
        this.agentClasses = Arrays.asList(agentClasses.split(" "));
        this.transform = transform;
        Method rewrite = null;
        for (Method t : TT.class.getMethods()) {
            rewrite = t.getName().equals("t") ? t : rewrite;
        }
        this.frameRewrite = rewrite;
        this.flags = flags;
        weaver = Class.forName(WEAVER).getConstructor(ClassReader.class, ClassWriter.class, List.class, Object.class, boolean.class);
        Method providers = weaver.getDeclaringClass().getDeclaredMethod("providers");
        providers.setAccessible(true);
        logClasses = (Map<?, ?>) providers.invoke(weaver.newInstance(null, null, null, null, false));
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // natives first, so that every agent class is bound as it loads
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
                return name != null && name.startsWith(AGENT) && !name.startsWith(AGENT + "agent/org/") ? bindNatives(bytes) : null;
            }
        });
        // a class first loaded while a transformer runs is not transformed: load those with natives now
        Path root = Paths.get(HostStandIn.class.getResource("HostStandIn.class").toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root.resolve(AGENT))) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(f).toString().replace(".class", "");
                if (!name.startsWith(AGENT + "agent/org/") && bindNatives(Files.readAllBytes(f)) != null) {
                    Class.forName(name.replace('/', '.'), false, null);
                }
            }
        }
        String[] items = (args == null || args.isEmpty() ? "tt" : args).split(",");
        String[] chosen = null;
        for (String[] t : TRANSFORMERS) {
            if (t[0].equals(items[0])) {
                chosen = t;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("unknown transformer " + items[0] + " (tt, ct or tvm)");
        }
        Class<?> entry = Class.forName(chosen[1]);
        Method init = null, transform = null;
        for (Method m : entry.getMethods()) {
            if (m.getName().equals(chosen[2]) && m.getParameterCount() == 1) {
                init = m;
            } else if (m.getName().equals(chosen[3])) {
                transform = m;
            }
        }
        Object builder = init.getParameterTypes()[0].getConstructor().newInstance();
        for (int i = 1; i < items.length; i++) {
            if (items[i].startsWith("Visitors=")) {
                visitors = Stream.of(items[i].substring(9).split(":")).mapToInt(Integer::parseInt).toArray();
                continue;
            }
            if (items[i].startsWith("Steps=")) {
                steps = Integer.parseInt(items[i].substring(6));
                continue;
            }
            configure(builder, items[i]);
        }
        inst.addTransformer(new HostStandIn(transform, chosen[4], chosen[5]));
        Object ok = invoke(init, builder);
        System.err.println("[host] " + entry.getName() + "." + init.getName() + " done" + (ok == null ? "" : ": " + ok));
        writeFrameClasses();
    }

    // The frame classes that the locals pipeline's instrumented code allocates, sized by the config: the host writes
    // them at start into the generated-classes folder (which, like target/classes, is on the boot class path).
    private static void writeFrameClasses() {
        TC c = TT.c;
        FWrapperGenerator.getInstance().writeClass(c.sBC, c.fOl, c.fIl, c.fLl, c.fFl, c.fDl);
        LeafWrapperGenerator.getInstance().writeClass(c.sBC, c.lfOl, c.lfIl, c.lfLl, c.lfFl, c.lfDl);
    }

    private static void configure(Object builder, String item) throws Exception {
        int eq = item.indexOf('=');
        String name = eq < 0 ? "enable" + item : "set" + item.substring(0, eq);
        for (Method m : builder.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == (eq < 0 ? 0 : 1)) {
                if (eq < 0) {
                    m.invoke(builder);
                    return;
                }
                String v = item.substring(eq + 1);
                Class<?> p = m.getParameterTypes()[0];
                m.invoke(builder, p == boolean.class ? Boolean.valueOf(v) : p == int.class ? Integer.valueOf(v)
                        : p == long.class ? (Object) Long.valueOf(v) : v);
                return;
            }
        }
        throw new IllegalArgumentException("the config has no " + name);
    }

    private static Object invoke(Method m, Object... args) throws Exception {
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
        if (name != null && logClasses.containsKey(name) && (steps == 0 || name.startsWith("java/"))) {
            ClassReader cr = new ClassReader(bytes);
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            try {
                Object task = weaver.newInstance(cr, cw, null, null, false);
                return (Boolean) task.getClass().getMethod("run").invoke(task) ? cw.toByteArray() : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] passed = null; // the passes the host runs by itself on the classes they target, as each loads
        int runs = name == null || name.matches("(java|jdk|sun|com/sun|host)/.*|" + AGENT + ".*") ? 0 : visitors.length;
        for (int v = 0; v < runs; v++) {
            IR ir = CI.p(passed == null ? bytes : passed, visitors[v], loader, false, 0, false);
            passed = ir == null ? passed : ir.b;
            System.err.println("[host] visitor " + visitors[v] + " on " + name + (ir == null ? ": unchanged" : ": changed"));
        }
        bytes = passed == null ? bytes : passed;
        for (String prefix : NOT_APPLICATION) {
            if (name == null || name.startsWith(prefix) && !agentClasses.contains(name)) {
                return passed;
            }
        }
        Method m = agentClasses.contains(name) ? frameRewrite : transform;
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0, b = 0, ints = 0; i < types.length; i++) {
            args[i] = types[i] == String.class ? name : types[i] == byte[].class ? bytes : types[i] == Class.class ? c
                    : types[i] == int.class ? (Object) (m == transform && ints++ > 0 ? steps : 0) : types[i] == boolean.class ? (Object) (!agentClasses.contains(name)
                    && (flags.charAt(b) == 'T' || flags.charAt(b) == 'X' && throwable(loader, name))) : new String[0];
            b += types[i] == boolean.class ? 1 : 0;
        }
        try {
            byte[] out = (byte[]) invoke(m, args);
            return out == null ? passed : out;
        } catch (Exception e) {
            e.printStackTrace();
            return passed;
        }
    }

    // whether the class extends Throwable, read from the class files of its superclasses
    static boolean throwable(ClassLoader loader, String name) {
        while (name != null && !name.equals("java/lang/Throwable")) {
            try (InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(name + ".class")
                    : loader.getResourceAsStream(name + ".class")) {
                name = in == null ? null : new ClassReader(in).getSuperName();
            } catch (IOException e) {
                return false;
            }
        }
        return name != null;
    }

    // Each native method gets a body: return HostNatives.call(owner, name, desc, new Object[] {args...})
    static byte[] bindNatives(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        boolean[] bound = {false};
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != (Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) {
                    return super.visitMethod(access, name, desc, signature, exceptions);
                }
                bound[0] = true;
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, signature, exceptions);
                mv.visitCode();
                mv.visitLdcInsn(cr.getClassName());
                mv.visitLdcInsn(name);
                mv.visitLdcInsn(desc);
                Type[] args = Type.getArgumentTypes(desc);
                mv.visitLdcInsn(args.length);
                mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                for (int i = 0, slot = 0; i < args.length; slot += args[i++].getSize()) {
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(i);
                    mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slot);
                    if (args[i].getSort() <= Type.DOUBLE) {
                        String box = BOXES[args[i].getSort()];
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, box, "valueOf", "(" + args[i].getDescriptor() + ")L" + box + ";", false);
                    }
                    mv.visitInsn(Opcodes.AASTORE);
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "host/HostNatives", "call",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false);
                Type ret = Type.getReturnType(desc);
                if (ret.getSort() == Type.VOID) {
                    mv.visitInsn(Opcodes.POP);
                } else if (ret.getSort() <= Type.DOUBLE) {
                    mv.visitTypeInsn(Opcodes.CHECKCAST, BOXES[ret.getSort()]);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BOXES[ret.getSort()], ret.getClassName() + "Value", "()" + ret.getDescriptor(), false);
                } else {
                    mv.visitTypeInsn(Opcodes.CHECKCAST, ret.getInternalName());
                }
                mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                return null;
            }
        }, 0);
        return bound[0] ? cw.toByteArray() : null;
    }

    // the box class of each primitive Type sort (Type.BOOLEAN .. Type.DOUBLE)
    private static final String[] BOXES = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};
}
