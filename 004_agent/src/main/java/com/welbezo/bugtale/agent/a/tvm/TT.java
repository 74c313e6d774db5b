/*
 * Rewrites class bytes by running them through a chain of ASM visitors chosen by config flags and
 * by whether the class is first party. The static block fills EC with internal names of runtime
 * error classes. initialize builds config, preloads those classes, requires HS.init to succeed and
 * then starts a warmup thread, and uc later merges updates into config. transform can read and
 * write a disk cache for third-party classes, write debug copies and method dumps, and add timing
 * to per-thread counters. Any failure is logged and returned as null.
 */
package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.a.c.Checksums;
import com.welbezo.bugtale.agent.a.p.MethodPreparer;
import com.welbezo.bugtale.agent.config.ConfigBuilder;
import com.welbezo.bugtale.agent.config.TVMOperations;
import com.welbezo.bugtale.agent.exceptiontrack.Builder;
import com.welbezo.bugtale.agent.exceptiontrack.FrameIndexRegistry;
import com.welbezo.bugtale.agent.exceptiontrack.TraceConfig;
import com.welbezo.bugtale.agent.frames.v2.TVMOperationsImpl;
import com.welbezo.bugtale.agent.exceptiontrack.tvm.HS;
import com.welbezo.bugtale.agent.instrument.AthrowClassVisitor;
import com.welbezo.bugtale.agent.instrument.ClassInstrumentVisitor;
import com.welbezo.bugtale.agent.instrument.ClassHierarchyMatcher;
import com.welbezo.bugtale.agent.instrument.ClassLoaderDetectingVisitor;
import com.welbezo.bugtale.agent.instrument.ConstructorClassVisitor;
import com.welbezo.bugtale.agent.instrument.InstructionMarkingClassVisitor;
import com.welbezo.bugtale.agent.instrument.ForNameClassVisitor;
import com.welbezo.bugtale.agent.instrument.FrameRecomputeVisitor;
import com.welbezo.bugtale.agent.instrument.UncaughtExceptionClassVisitor;
import com.welbezo.bugtale.agent.instrument.SelectedMethodVisitor;
import com.welbezo.bugtale.agent.instrument.MethodFilter;
import com.welbezo.bugtale.agent.instrument.MethodHandleClassVisitor;
import com.welbezo.bugtale.agent.instrument.SmallMethodClassVisitor;
import com.welbezo.bugtale.agent.instrument.ScalaAwareClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThreadClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThrowableTagClassVisitor;
import com.welbezo.bugtale.agent.instrument.ScorchRunnable;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class TT {

    /**
     * Stored in slash form so transform can compare entries directly with the internal class name
     * fullName.
     */
    public static HashSet EC;

    public static TraceConfig config = TraceConfig.DEFAULT;

    static {
        int jreVersion = PlatformUtil.getJREMajorVersion();
        // A negative version is only logged; because it is not above 6, the two invoke-related
        // classes are then left out of EC.
        if (jreVersion < 0) {
            LoggerUtil.warn("TT: failed to get jreVersion");
        }
        EC = new HashSet();
        if (jreVersion > 6) {
            EC.add("java/lang/BootstrapMethodError");
            EC.add("java/lang/invoke/WrongMethodTypeException");
        }
        // java/lang/AbstractMethodError
        EC.add("java/lang/AbstractMethodError");
        // java/lang/ArithmeticException
        EC.add("java/lang/ArithmeticException");
        // java/lang/ArrayIndexOutOfBoundsException
        EC.add("java/lang/ArrayIndexOutOfBoundsException");
        // java/lang/ArrayStoreException
        EC.add("java/lang/ArrayStoreException");
        // java/lang/ClassCastException
        EC.add("java/lang/ClassCastException");
        // java/lang/ClassCircularityError
        EC.add("java/lang/ClassCircularityError");
        // java/lang/ClassFormatError
        EC.add("java/lang/ClassFormatError");
        // java/lang/ExceptionInInitializerError
        EC.add("java/lang/ExceptionInInitializerError");
        // java/lang/IllegalAccessError
        EC.add("java/lang/IllegalAccessError");
        // java/lang/IllegalMonitorStateException
        EC.add("java/lang/IllegalMonitorStateException");
        // java/lang/IncompatibleClassChangeError
        EC.add("java/lang/IncompatibleClassChangeError");
        // java/lang/InstantiationError
        EC.add("java/lang/InstantiationError");
        // java/lang/InternalError
        EC.add("java/lang/InternalError");
        // java/lang/LinkageError
        EC.add("java/lang/LinkageError");
        // java/lang/NegativeArraySizeException
        EC.add("java/lang/NegativeArraySizeException");
        // java/lang/NoClassDefFoundError
        EC.add("java/lang/NoClassDefFoundError");
        // java/lang/NoSuchFieldError
        EC.add("java/lang/NoSuchFieldError");
        // java/lang/NoSuchMethodError
        EC.add("java/lang/NoSuchMethodError");
        // java/lang/NullPointerException
        EC.add("java/lang/NullPointerException");
        // java/lang/UnknownError
        EC.add("java/lang/UnknownError");
        // java/lang/UnsatisfiedLinkError
        EC.add("java/lang/UnsatisfiedLinkError");
        // java/lang/UnsupportedClassVersionError
        EC.add("java/lang/UnsupportedClassVersionError");
    }

    /**
     * config is built first, because every later step and every transform call read it. A false
     * result from HS.init leaves config set but starts no warmup thread.
     */
    public static boolean initialize(Builder configBuilder) {
        config = configBuilder.build();
        LoggerUtil.info("TT initialized: " + config);
        // Without the null check (the out-of-process worker) frame ids and locals tables go to
        // FrameIndexRegistry, which writes them after the class bytes.
        joinLocalsPipeline(config, new TVMOperationsImpl() {
            @Override
            public long getFrameId(int classId, String methodName) {
                return FrameIndexRegistry.getFrameIndex(classId, methodName);
            }

            @Override
            public void registerLocalsTable(int frameId, int[] table, String[] names, int size, int discardOffset) {
                FrameIndexRegistry.registerLocalsTable(frameId, table, names, size);
            }
        });

        MethodPreparer.mpc();
        
        preloadErrorClasses();
        preloadClass("java/util/EnumMap");

        if (!HS.init()) {
            return false;
        }

        // Runs only when sC is positive; the thread is registered before it starts and is a
        // daemon, so it does not keep the JVM alive.
        if (config.sampleCeiling > 0) {
            Thread warmupThread = new Thread(new ScorchRunnable(config.sampleCeiling), "ACME-NEO-WARMUP");
            ScorchRunnable.setActiveThread(warmupThread);
            warmupThread.setDaemon(true);
            warmupThread.start();
        }
        return true;
    }

    /**
     * Hands the locals pipeline (002's) the naming of its generated classes, which it reads from
     * config.TT.c, and, without the null check (an out-of-process worker), the worker's frame sink.
     */
    public static void joinLocalsPipeline(TraceConfig traceConfig, TVMOperations workerSink) {
        ConfigBuilder pipelineConfig = new ConfigBuilder();
        pipelineConfig.setBaseClass(traceConfig.baseName);
        pipelineConfig.setSuperBaseClass(traceConfig.baseName);
        pipelineConfig.setPackagePrefix(traceConfig.parentPath);
        com.welbezo.bugtale.agent.config.TT.c = pipelineConfig.build();
        com.welbezo.bugtale.agent.config.tvm.HS.init(); // the hit table the exception hook (EH) records through
        if (!traceConfig.enableNullCheck) {
            com.welbezo.bugtale.agent.config.TT.registerTVMOperations(workerSink);
        }
    }

    /**
     * Starts from a builder of the current config, merges the given builder into it, and swaps
     * config in a single assignment so readers see either the old or the new object.
     */
    public static void uc(Builder configBuilder) {
        Builder merged = config.toBuilder();
        merged.mergeFrom(configBuilder);
        config = merged.build();
        LoggerUtil.info("TT config updated: " + config);
    }

    public static byte[] transform(
            int instHash,
            String fullName,
            Class loader,
            byte[] classfileBuffer,
            boolean firstParty,
            boolean dontSkipInstrumentedMethod,
            boolean dumpClasses,
            String[] insgtrumentMethodsWithLocals,
            String[] printMethodNames,
            int hashReg) {
        try {
            // With dI set, the input bytes are returned unchanged and nothing is cached, dumped or
            // timed.
            if (config.dumpInstructions) {
                return classfileBuffer;
            }
            long start = 0;
            if (config.noPrintLocals) {
                start = System.currentTimeMillis();
                Thread.currentThread().tC$++;
            }
            String classCacheKey = null;
            // attempt to read from cache
            if (config.callThirdParty && !firstParty) {
                if (config.verboseInfo) {
                    LoggerUtil.info("V-INST: TT: cached 3rd party class " + fullName);
                }
                classCacheKey = Checksums.physicalChecksum(fullName, classfileBuffer);
                byte[] cached = readCachedClass(classCacheKey, firstParty);
                if (cached != null) {
                    return cached;
                }
            }

            ClassVersion version = new ClassVersion(classfileBuffer);
            if (dumpClasses) {
                TT.writeDebugClass(fullName, classfileBuffer, "pre_");
            }

            ClassReader reader = new ClassReader(classfileBuffer);
            // COMPUTE_MAXS makes ASM recompute max stack and max locals, but not stack map frames.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassVisitor top = writer;
            // With dL set, neither instrumentation visitor is added and only the visitors below
            // run.
            if (!config.dumpLocals) {
                boolean classLoaderDetected = false;
                boolean unloggedInstrumentation;
                if (config.dumpClassLoaderErrors) {
                    if (loader != null) {
                        classLoaderDetected = ClassHierarchyMatcher.registerIfAssignable(
                                MethodFilter.getLoaderMarkers(), loader, ClassLoader.class);
                    } else if (MethodFilter.getLoaderMarkers().get(fullName) == null) {
                        classLoaderDetected = detectClassLoader(classfileBuffer);
                    }
                    if (classLoaderDetected) {
                        LoggerUtil.info("dCLE: ClassLoader detected: " + fullName);
                    }
                    unloggedInstrumentation = firstParty;
                } else {
                    unloggedInstrumentation = firstParty && !detectClassLoader(classfileBuffer);
                }
                // Which visitor runs: with dCLE, FrameRecomputeVisitor handles third-party classes
                // that are not loaders, and ClassInstrumentVisitor handles everything else.
                // Without dCLE, ClassInstrumentVisitor handles only first-party classes that the
                // bytecode scan does not flag as loaders.
                if (!unloggedInstrumentation && (!config.dumpClassLoaderErrors || !classLoaderDetected)) {
                    if (config.verboseInfo) {
                        LoggerUtil.info("V-INST: 3rd party instrumentation for class " + fullName);
                    }
                    top = new FrameRecomputeVisitor(top, instHash, dontSkipInstrumentedMethod, hashReg, version);
                } else {
                    if (version.shouldDiscardLocals()) {
                        LoggerUtil.warn("Instrumenting " + fullName
                                + " without locals (class version being "
                                + version.getReadableVersion() + " < 50 - Java 6)");
                    }
                    if (config.verboseInfo) {
                        LoggerUtil.info("V-INST: locals instrumentation for class " + fullName);
                    }
                    top = new ClassInstrumentVisitor(top, instHash, version,
                            dontSkipInstrumentedMethod,
                            classLoaderDetected,
                            insgtrumentMethodsWithLocals,
                            hashReg);
                    if (config.noPrintLocals) {
                        Thread.currentThread().cIF$++;
                    }
                }
            }

            // Each new visitor wraps the previous top, so the last one wrapped receives the
            // reader's events first, and the writer, wrapped first, receives them last.
            top = new InstructionMarkingClassVisitor(top);
            if (!config.dumpCodeBlockIndex) {
                top = new AthrowClassVisitor(top);
            }
            top = new ScalaAwareClassVisitor(top);
            if (!config.dumpCodeBlockIndex) {
                top = new ConstructorClassVisitor(top);
            }
            top = new ForNameClassVisitor(top, loader, version.shouldGenerateFrames());
            if (!config.dumpCodeBlockIndex) {
                top = new ThrowableTagClassVisitor(top, loader,
                        EC.contains(fullName));
            }
            top = new MethodHandleClassVisitor(top, instHash);

            // Both checks compare internal names, so only java/lang/Thread and this package's SDU
            // class get the extra thread visitors.
            if (Type.getInternalName(Thread.class).equals(fullName)) {
                top = new UncaughtExceptionClassVisitor(top);
            }
            if (fullName.equals("com/welbezo/bugtale/agent/a/tvm/SDU")) {
                top = new ThreadClassVisitor(top);
            }
            // newNames is also handed to MethodSizeLimiter. Both sets are filled from
            // printMethodNames after the pass, and they select methods to dump from the input and
            // the output bytes.
            HashSet newNames = new HashSet();
            HashSet invokationNames = new HashSet();

            if (firstParty && config.sampleMinMs > 0) {
                top = new SmallMethodClassVisitor(top, config.sampleMinMs, newNames);
            }
            // skip StackMapTable parsing for classes that don't need frames
            final int skipFrames;

            // SKIP_FRAMES tells the reader to ignore existing StackMapTable entries; this applies
            // only when sISM is set and the class version needs no generated frames.
            if (config.skipInstrumentedMethods && !version.shouldGenerateFrames()) {
                skipFrames = ClassReader.SKIP_FRAMES;
                if (config.verboseInfo) {
                    LoggerUtil.info("Skipping StackMapTable for " + fullName
                            + ". Bytes contain an invalid StackMap");
                }
            } else {
                skipFrames = 0;
            }
            reader.accept(top, skipFrames);

            byte[] bytes = writer.toByteArray();
            if (dumpClasses) {
                TT.writeDebugClass(fullName, bytes, "post_");
            }
            collectNames(printMethodNames, newNames, invokationNames);
            if (!newNames.isEmpty()) {
                LoggerUtil.info("Printing methods before inst for: " + fullName);
                // Reads through the original reader, so these dumps show methods as they were
                // before instrumentation.
                reader.accept(new SelectedMethodVisitor(new ClassWriter(0), fullName, newNames), 0);
            }
            if (!invokationNames.isEmpty()) {
                LoggerUtil.info("Printing methods after inst for: " + fullName);
                new ClassReader(bytes).accept(new SelectedMethodVisitor(new ClassWriter(0), fullName, invokationNames), 0);
            }

            // write `bytes' to cache
            if (classCacheKey != null) {
                try {
                    File cacheFile = cacheFile(classCacheKey, firstParty);
                    final File cacheDir = cacheFile.getParentFile();
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(cacheFile);
                        os.write(bytes);
                    } finally {
                        IOUtil.closeQuietly(os);
                    }
                } catch (IOException e) {
                    LoggerUtil.error("Failed to cache class: " + fullName + ", (" + e.getClass().getSimpleName()
                            + ", " + e.toString() + ")");
                }
            }

            if (config.noPrintLocals) {

                long end = System.currentTimeMillis();
                // Time is added per thread, into separate counters for first-party and third-party
                // classes.
                if (firstParty) {
                    Thread.currentThread().tSA$ += (end - start);
                } else {
                    Thread.currentThread().tSA3rd$ += (end - start);
                }
            }

            if (config.verboseInfo) {
                LoggerUtil.info("V-INST: success transforming " + fullName);
            }
            return bytes;

        } catch (Throwable e) {
            // pIE chooses between logging the full stack trace and logging only a one-line
            // summary; either way the caller receives null instead of an exception.
            if (config.printInstExceptions) {
                LoggerUtil.error(
                        "Failed to instrument: " + fullName + ", (" + e.getClass().getSimpleName() + ")", e);
            } else {
                LoggerUtil.error(
                        "Failed to instrument: " + fullName + ", (" + e.getClass().getSimpleName()
                                + ", " + e.toString() + ")");
            }
            return null;
        }
    }

    /**
     * Parses the whole class a second time with ClassLoaderDetector and returns its found flag.
     */
    private static boolean detectClassLoader(byte[] bytes) {
        ClassReader classReader = new ClassReader(bytes);
        ClassLoaderDetectingVisitor classLoaderDetector = new ClassLoaderDetectingVisitor();
        classReader.accept(classLoaderDetector, 0);
        return classLoaderDetector.classLoader;
    }

    /**
     * A missing file or an IOException yields null, so transform falls back to a full
     * transformation.
     */
    private static byte[] readCachedClass(String cacheKey, boolean firstParty) {
        try {
            File cacheFile = cacheFile(cacheKey, firstParty);
            if (!cacheFile.exists()) {
                return null;
            }
            byte[] fileBytes = new byte[(int) cacheFile.length()];
            FileInputStream is = null;
            try {
                is = new FileInputStream(cacheFile);
                is.read(fileBytes);
            } finally {
                IOUtil.closeQuietly(is);
            }
            return fileBytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes to config.workingDir with slashes turned into underscores: prefix "pre_" and name a/b/C give
     * pre_a_b_C.class. Errors are logged and not rethrown.
     */
    private static void writeDebugClass(String className, byte[] classBytes, String prefix) {
        FileOutputStream fos = null;
        try
        {
            File file = new File(config.workingDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            fos = new FileOutputStream(
                    new File(config.workingDir, prefix + className.replace("/", "_") + ".class"));
            fos.write(classBytes);
        } catch (IOException e) {
            LoggerUtil.error("Failed to write class: " + className
                    + ", (" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
            return;
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }

    /**
     * Builds cP/lc or cP/3rd, then the key's first two characters, then the key: key ab12 gives
     * cP/3rd/ab/ab12. A key shorter than two characters makes substring throw.
     */
    private static File cacheFile(String key, boolean firstParty) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(config.tracePrefix);
        pathBuilder.append(File.separatorChar);
        pathBuilder.append(firstParty ? "lc" : "3rd");
        pathBuilder.append(File.separatorChar);
        pathBuilder.append(key.substring(0, 2));
        pathBuilder.append(File.separatorChar);
        pathBuilder.append(key);
        return new File(pathBuilder.toString());
    }

    private static void preloadErrorClasses() {
        for (Iterator it = EC.iterator(); it.hasNext(); ) {
            String className = (String) it.next();
            preloadClass(className);
        }
    }

    /**
     * Uses the bootstrap loader (null) without running static initializers, converting slash names
     * to dotted form; failures are logged and preloading continues.
     */
    private static void preloadClass(String fullName) {
        try {
            Class.forName(fullName.replace('/', '.'), false, null);
        } catch (Exception ex) {
            LoggerUtil.error("TT: failed to preload class: " + fullName, ex);
        }
    }

    private static void collectNames(String[] names, HashSet newNames, HashSet invokationNames) {
        // A null or empty array adds nothing, which leaves both sets empty unless
        // MethodSizeLimiter filled newNames.
        if (names != null && names.length > 0) {
            final int length = names.length;
            for (int i = 0; i < length; i++) {
                String name = names[i];
                newNames.add(name);
                invokationNames.add(name);
            }
        }
    }

}
