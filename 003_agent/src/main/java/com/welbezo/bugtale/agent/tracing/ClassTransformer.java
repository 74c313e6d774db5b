/*
 * Rewrites class bytecode by chaining ASM class visitors in front of a ClassWriter and running one
 * ClassReader pass through the chain. The innermost visitor depends on whether the class is
 * application code or a class loader, and the outer wrappers depend on flags in the static CONFIG.
 * init and updateConfig replace CONFIG and also publish it to TT.config. init preloads a fixed set
 * of JDK exception classes and can start a background daemon thread. Non-app classes can be served
 * from, and written to, an on-disk cache keyed by a checksum of name and bytes, and any failure is
 * logged and yields null.
 */
package com.welbezo.bugtale.agent.tracing;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.a.c.Checksums;
import com.welbezo.bugtale.agent.a.p.MethodPreparer;
import com.welbezo.bugtale.agent.a.tvm.HS;
import com.welbezo.bugtale.agent.exceptiontrack.Builder;
import com.welbezo.bugtale.agent.exceptiontrack.TraceConfig;
import com.welbezo.bugtale.agent.frames.v2.TVMOperationsImpl;
import com.welbezo.bugtale.agent.instrument.AthrowClassVisitor;
import com.welbezo.bugtale.agent.instrument.InstructionMarkingClassVisitor;
import com.welbezo.bugtale.agent.instrument.ClassLoaderDetector;
import com.welbezo.bugtale.agent.instrument.ClassLoaderExclusions;
import com.welbezo.bugtale.agent.instrument.ForNameClassVisitor;
import com.welbezo.bugtale.agent.instrument.ClassMatcher;
import com.welbezo.bugtale.agent.instrument.ClassTransformer2;
import com.welbezo.bugtale.agent.instrument.ScalaAwareClassVisitor;
import com.welbezo.bugtale.agent.instrument.FrameComputingClassVisitor2;
import com.welbezo.bugtale.agent.instrument.ConstructorClassVisitor;
import com.welbezo.bugtale.agent.instrument.MethodHandleClassVisitor;
import com.welbezo.bugtale.agent.instrument.ScorchRunner;
import com.welbezo.bugtale.agent.instrument.MethodDumpVisitor;
import com.welbezo.bugtale.agent.instrument.SmallMethodCollectorClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThreadClassVisitor;
import com.welbezo.bugtale.agent.instrument.UncaughtExceptionClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThrowableTagClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.tracing.tvm.M;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * The unchecked warnings come from the raw HashSet fields and from the cast to HashSet<String> in
 * preloadAll.
 */
@SuppressWarnings("unchecked")
public class ClassTransformer {

    /**
     * Starts as TraceConfig.DEFAULT and is only ever replaced as a whole, never changed in place,
     * by init and updateConfig; transform reads it many times per call.
     */
    public static TraceConfig CONFIG = TraceConfig.DEFAULT;

    /**
     * Raw set of slash-separated internal names; preloadAll loads every entry, and transform
     * passes contains(name) to ThrowableTagClassVisitor.
     */
    public static HashSet preloadClassNames = new HashSet();

    static {
        // A negative result is only logged; it then fails the greater-than-6 test, so the set ends
        // with the 22 unconditional names instead of 24.
        int jreVersion = PlatformUtil.getJREMajorVersion();
        if (jreVersion < 0) {
            LoggerUtil.warn("TT: failed to get jreVersion");
        }

        // BootstrapMethodError and WrongMethodTypeException exist only from Java 7, so they are
        // added only on newer runtimes, where loading them can succeed.
        if (jreVersion > 6) {
            preloadClassNames.add("java/lang/BootstrapMethodError");
            preloadClassNames.add("java/lang/invoke/WrongMethodTypeException");
        }

        preloadClassNames.add("java/lang/AbstractMethodError");
        preloadClassNames.add("java/lang/ArithmeticException");
        preloadClassNames.add("java/lang/ArrayIndexOutOfBoundsException");
        preloadClassNames.add("java/lang/ArrayStoreException");
        preloadClassNames.add("java/lang/ClassCastException");
        preloadClassNames.add("java/lang/ClassCircularityError");
        preloadClassNames.add("java/lang/ClassFormatError");
        preloadClassNames.add("java/lang/ExceptionInInitializerError");
        preloadClassNames.add("java/lang/IllegalAccessError");
        preloadClassNames.add("java/lang/IllegalMonitorStateException");
        preloadClassNames.add("java/lang/IncompatibleClassChangeError");
        preloadClassNames.add("java/lang/InstantiationError");
        preloadClassNames.add("java/lang/InternalError");
        preloadClassNames.add("java/lang/LinkageError");
        preloadClassNames.add("java/lang/NegativeArraySizeException");
        preloadClassNames.add("java/lang/NoClassDefFoundError");
        preloadClassNames.add("java/lang/NoSuchFieldError");
        preloadClassNames.add("java/lang/NoSuchMethodError");
        preloadClassNames.add("java/lang/NullPointerException");
        preloadClassNames.add("java/lang/UnknownError");
        preloadClassNames.add("java/lang/UnsatisfiedLinkError");
        preloadClassNames.add("java/lang/UnsupportedClassVersionError");

    }

    /**
     * Returns false if HS.init fails, but by then CONFIG, TT.config, the locals pipeline and the
     * preloads are already in place, and the warmup thread is not started; returns true otherwise.
     */
    public static boolean init(Builder builder) {
        CONFIG = builder.build();
        LoggerUtil.info("TT initialized: " + CONFIG);
        // The AODI class generator (004's) reads the config as a.tvm.TT's.
        com.welbezo.bugtale.agent.a.tvm.TT.config = CONFIG;
        // Without the null check (the out-of-process worker) frame ids and locals tables go to M,
        // which writes them after the class bytes.
        com.welbezo.bugtale.agent.a.tvm.TT.joinLocalsPipeline(CONFIG, new TVMOperationsImpl() {
            // The adapter forwards both operations to M, so frame ids and locals tables are looked
            // up and stored through M's static methods.
            @Override
            public long getFrameId(int classId, String methodName) {
                return M.getFrameIndex(classId, methodName);
            }

            @Override
            public void registerLocalsTable(int frameId, int[] table, String[] names, int size, int discardOffset) {
                M.registerLocalsTable(frameId, table, names, size);
            }
        });

        MethodPreparer.mpc();

        // Preloading happens before HS.init and before any warmup thread starts; EnumMap is loaded
        // through the same path as the exception classes.
        preloadAll();
        preloadClass("java/util/EnumMap");

        if (!HS.init()) return false;

        // A ceiling of zero or less disables the runner; when enabled, the thread is handed to
        // ScorchRunner before it starts and is a daemon, so it does not keep the JVM alive.
        if (CONFIG.sampleCeiling > 0) {
            ScorchRunner scorcher = new ScorchRunner(CONFIG.sampleCeiling);
            Thread thread = new Thread(scorcher, "ACME-NEO-WARMUP");
            ScorchRunner.setThread(thread);
            thread.setDaemon(true);
            thread.start();
        }

        return true;
    }

    /**
     * Copies the current config into a builder, merges the given builder into it, then rebuilds
     * and republishes; it does not rerun preloading, HS.init or the warmup thread.
     */
    public static void updateConfig(Builder builder) {
        Builder curr = CONFIG.toBuilder();
        curr.mergeFrom(builder);
        CONFIG = curr.build();
        com.welbezo.bugtale.agent.a.tvm.TT.config = CONFIG;
        LoggerUtil.info("TT config updated: " + CONFIG);
    }

    /**
     * Returns the instrumented bytes, the input unchanged when dumpInstructions is set, cached
     * bytes on a cache hit, or null if anything is thrown; name is compared as an internal name
     * (slashes) and clazz may be null.
     */
    public static byte[] transform(int borrowCount,
                                   String name, Class clazz,
                                   byte[] bytes,
                                   boolean isApp,
                                   boolean keepFixed,
                                   boolean shouldDump,
                                   String[] userMethodNames,
                                   String[] beforeDebug,
                                   int cacheTimeout) {
        try {

            if (CONFIG.dumpInstructions) return bytes;

            long startTime = 0;

            // With timing on, the per-thread tC$ counter is bumped here and the elapsed
            // milliseconds are added at the end; a cache hit or an exception returns before that
            // addition.
            if (CONFIG.noPrintLocals) {
                startTime = System.currentTimeMillis();
                Thread.currentThread().tC$++;
            }

            String cacheKey = null;

            // Only non-app classes use the cache, so isApp is always false here and lookups go to
            // the "3rd" directory; a non-null cacheKey later triggers the write.
            if (CONFIG.callThirdParty && !isApp) {

                if (CONFIG.verboseInfo) LoggerUtil.info("V-INST: TT: cached 3rd party class " + name);

                cacheKey = Checksums.physicalChecksum(name, bytes);
                byte[] cachedClass = readCachedClass(cacheKey, isApp);
                if (cachedClass != null) return cachedClass;
            }

            ClassVersion bytecodeVersionHandler = new ClassVersion(bytes);

            if (shouldDump) writeDebugClass(name, bytes, "pre_");

            ClassReader cr = new ClassReader(bytes);

            // COMPUTE_MAXS makes ASM recompute max stack and max locals; stack map frames are not
            // computed by this writer.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

            ClassVisitor cv;


            // In this mode no locals or third-party visitor is used, but the wrappers added below
            // still apply.
            if (CONFIG.dumpLocals) {
                cv = cw;
            } else {

                boolean isClassLoader = false;

                boolean doAppInstrumentation = isApp;

                // With a Class, assignability to ClassLoader is checked and registered in the
                // loader map; without one, the bytes are scanned only if the name is not yet in
                // that map, otherwise isClassLoader stays false.
                if (CONFIG.dumpClassLoaderErrors) {
                    //check whether the class is a ClassLoader, only when dCLE is enabled
                    if (clazz != null) {
                        isClassLoader = ClassMatcher.registerIfAssignable(ClassLoaderExclusions.getLoaderMap(), clazz, ClassLoader.class);
                    } else {
                        //in case we have no class, we might have detected the class in the past
                        if (ClassLoaderExclusions.getLoaderMap().get(name) == null) {
                            isClassLoader = isClassLoader(bytes);
                        }
                    }
                    if (isClassLoader) LoggerUtil.info("dCLE: ClassLoader detected: " + name);
                } else {
                    // With dCLE off, an app class that is a class loader loses app instrumentation
                    // and takes the third-party branch instead.
                    if (isApp) doAppInstrumentation = !isClassLoader(bytes);
                }


                // Examples: app non-loader → ClassTransformer2; app loader with dCLE off →
                // FrameComputingClassVisitor2; non-app loader with dCLE on → ClassTransformer2
                // with isClassLoader true.
                if (doAppInstrumentation || (CONFIG.dumpClassLoaderErrors && isClassLoader)) {
                    if (bytecodeVersionHandler.shouldDiscardLocals()) {
                        LoggerUtil.warn("Instrumenting " + name + " without locals " +
                                "(class version being " + bytecodeVersionHandler.getReadableVersion() + " < 50 - Java 6)");
                    }
                    if (CONFIG.verboseInfo) LoggerUtil.info("V-INST: locals instrumentation for class " + name);
                    cv = new ClassTransformer2(cw, borrowCount, bytecodeVersionHandler, keepFixed, isClassLoader, userMethodNames, cacheTimeout);
                    // Incremented once per class that takes the locals branch, and only while
                    // timing is enabled.
                    if (CONFIG.noPrintLocals) {
                        Thread.currentThread().cIF$++;
                    }
                } else {
                    if (CONFIG.verboseInfo) LoggerUtil.info("V-INST: 3rd party instrumentation for class " + name);
                    cv = new FrameComputingClassVisitor2(cw, borrowCount, keepFixed, cacheTimeout, bytecodeVersionHandler);
                }
            }

            // Each visitor wraps the previous one, so the last one added is outermost and receives
            // the reader's events first; with dumpCodeBlockIndex set, the Athrow, Constructor and
            // ThrowableTag visitors are left out.
            cv = new InstructionMarkingClassVisitor(cv);

            if (!CONFIG.dumpCodeBlockIndex) {
                cv = new AthrowClassVisitor(cv);
            }

            cv = new ScalaAwareClassVisitor(cv);

            if (!CONFIG.dumpCodeBlockIndex) {
                cv = new ConstructorClassVisitor(cv);
            }

            cv = new ForNameClassVisitor(cv, clazz, bytecodeVersionHandler.shouldGenerateFrames());

            if (!CONFIG.dumpCodeBlockIndex) {
                cv = new ThrowableTagClassVisitor(cv, clazz, preloadClassNames.contains(name));
            }

            cv = new MethodHandleClassVisitor(cv, borrowCount);

            // Applied only when the class being transformed is java/lang/Thread itself.
            if (Type.getInternalName(Thread.class).equals(name)) {
                cv = new UncaughtExceptionClassVisitor(cv);
            }

            if (name.equals("com/welbezo/bugtale/agent/a/tvm/SDU")) {
                cv = new ThreadClassVisitor(cv);
            }

            // methodsInBefore is filled by SmallMethodCollectorClassVisitor and by beforeDebug;
            // methodsInAfter only by beforeDebug; a non-empty set triggers a method dump below.
            HashSet methodsInAfter = new HashSet();
            HashSet methodsInBefore = new HashSet();

            if (isApp && CONFIG.sampleMinMs > 0) {
                cv = new SmallMethodCollectorClassVisitor(cv, CONFIG.sampleMinMs, methodsInBefore);
            }

            int readerConfig = 0;

            // Existing frames are dropped only when skipInstrumentedMethods is on and the class
            // version needs no generated frames; otherwise readerConfig stays 0 and the frames
            // pass through.
            if (CONFIG.skipInstrumentedMethods && !bytecodeVersionHandler.shouldGenerateFrames()) {
                readerConfig = ClassReader.SKIP_FRAMES;

                if (CONFIG.verboseInfo) {
                    LoggerUtil.info("Skipping StackMapTable for " + name +
                            ". Bytes contain an invalid StackMap");
                }
            }

            cr.accept(cv, readerConfig);

            byte[] instrumentedClass = cw.toByteArray();

            if (shouldDump) writeDebugClass(name, instrumentedClass, "post_");

            addToSets(beforeDebug, methodsInBefore, methodsInAfter);

            if (!methodsInBefore.isEmpty()) {
                LoggerUtil.info("Printing methods before inst for: " + name);
                // The before dump reparses the original bytes via cr; the after dump parses the
                // instrumented output; each dump's ClassWriter(0) is discarded.
                cr.accept(new MethodDumpVisitor(new ClassWriter(0), name, methodsInBefore), 0);
            }

            if (!methodsInAfter.isEmpty()) {
                LoggerUtil.info("Printing methods after inst for: " + name);
                ClassReader postReader = new ClassReader(instrumentedClass);
                postReader.accept(new MethodDumpVisitor(new ClassWriter(0), name, methodsInAfter), 0);
            }

            // The write happens only after a successful pass, because any exception jumps to the
            // catch, so a failed transform is never cached.
            if (cacheKey != null) {
                writeCachedClass(cacheKey, instrumentedClass, isApp, name);
            }

            if (CONFIG.noPrintLocals) {
                long endTime = System.currentTimeMillis();
                if (isApp)
                    Thread.currentThread().tSA$ += endTime - startTime;
                else
                    Thread.currentThread().tSA3rd$ += endTime - startTime;
            }

            if (CONFIG.verboseInfo) {
                LoggerUtil.info("V-INST: success transforming " + name);
            }

            return instrumentedClass;

        } catch (Throwable e) {
            if (CONFIG.printInstExceptions) {
                LoggerUtil.error("Failed to instrument: " + name + ", (" + e.getClass().getSimpleName() + ")", e);
            } else {
                LoggerUtil.error("Failed to instrument: " + name + ", " +
                        "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
            }
        }

        return null;
    }

    /**
     * Costs an extra full parse of the class; the answer is read from the detector's isClassLoader
     * field after accept returns.
     */
    private static boolean isClassLoader(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        ClassLoaderDetector classLoaderDetector = new ClassLoaderDetector();
        cr.accept(classLoaderDetector, 0);
        return classLoaderDetector.isClassLoader;
    }


    /**
     * A missing file returns null, so the caller instruments normally; the buffer is sized from
     * the file length cast to int, and any IOException also yields null.
     */
    private static byte[] readCachedClass(String key, boolean appClass) {
        try {
            File cacheFile = getCacheFile(key, appClass);
            if (!cacheFile.exists()) return null;

            byte[] bytes = new byte[(int) cacheFile.length()];

            FileInputStream fin = null;
            try {
                fin = new FileInputStream(cacheFile);
                fin.read(bytes);
            } finally {
                IOUtil.closeQuietly(fin);
            }

            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Example: "java/lang/Thread" with prefix "pre_" is written as pre_java_lang_Thread.class in
     * workingDir; IO errors are logged, not thrown.
     */
    private static void writeDebugClass(String name, byte[] bytes, String prefix) {
        FileOutputStream fos = null;
        try {
            File dir = new File(CONFIG.workingDir);
            if (!dir.exists()) dir.mkdirs();
            String fName = name.replace("/", "_");
            fos = new FileOutputStream(new File(CONFIG.workingDir, prefix + fName + ".class"));
            fos.write(bytes);
        } catch (IOException e) {
            LoggerUtil.error("Failed to write class: " + name + ", (" + e.getClass().getSimpleName()
                    + ", " + e.toString() + ")");
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }


    /**
     * Parent directories are created on demand; IO errors are only logged, so a failed write never
     * changes what transform returns.
     */
    private static void writeCachedClass(String cacheKey, byte[] instrumentedClass, boolean appClass, String originalName) {
        try {
            File cacheFile = getCacheFile(cacheKey, appClass);
            File parentDir = cacheFile.getParentFile();
            if (!parentDir.exists()) parentDir.mkdirs();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                fos.write(instrumentedClass);
            } finally {
                IOUtil.closeQuietly(fos);
            }
        } catch (IOException e) {
            LoggerUtil.error("Failed to cache class: " + originalName + ", (" + e.getClass().getSimpleName()
                    + ", " + e.toString() + ")");
        }
    }

    /**
     * Example layout: tracePrefix/3rd/ab/abc…, using the key's first two characters as a
     * subdirectory; a key shorter than two characters makes substring throw.
     */
    private static File getCacheFile(String cacheKey, boolean appClass) {
        String cacheFile = CONFIG.tracePrefix + File.separatorChar + (appClass ? "lc" : "3rd") + File.separatorChar + cacheKey.substring(0, 2) + File.separatorChar + cacheKey;
        return new File(cacheFile);
    }

    private static void preloadAll() {
        for (String preloadClassName : (HashSet<String>) preloadClassNames) {
            preloadClass(preloadClassName);
        }
    }

    private static void preloadClass(String preloadClassName) {
        try {
            // A null loader means the bootstrap loader, and false loads the class without running
            // its static initializer; caught exceptions are logged and the loop goes on.
            Class.forName(preloadClassName.replace('/', '.'), false, null);
        } catch (Exception e) {
            LoggerUtil.error("TT: failed to preload class: " + preloadClassName, e);
        }
    }


    /**
     * A null or empty array adds nothing; each listed name goes into both sets, so that method is
     * dumped both before and after instrumentation.
     */
    private static void addToSets(String[] methodNames, HashSet beforeSet, HashSet afterSet) {
        if (methodNames != null && methodNames.length > 0) {
            for (String methodName : methodNames) {
                beforeSet.add(methodName);
                afterSet.add(methodName);
            }
        }
    }

}
