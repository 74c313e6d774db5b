package com.welbezo.bugtale.agent.tracing;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.a.c.ClassCacheKey;
import com.welbezo.bugtale.agent.a.p.MethodPreparer;
import com.welbezo.bugtale.agent.instrument.BridgeVisitor;
import com.welbezo.bugtale.agent.instrument.CallbackVisitor;
import com.welbezo.bugtale.agent.instrument.ClassLoaderDetector;
import com.welbezo.bugtale.agent.instrument.ClassLoaderExclusions;
import com.welbezo.bugtale.agent.instrument.ClassLoaderInjector;
import com.welbezo.bugtale.agent.instrument.ClassMatcher;
import com.welbezo.bugtale.agent.instrument.ClassTransformer2;
import com.welbezo.bugtale.agent.instrument.ExceptionHandlerClassVisitor;
import com.welbezo.bugtale.agent.instrument.FrameComputingClassVisitor2;
import com.welbezo.bugtale.agent.instrument.FrameVisitor;
import com.welbezo.bugtale.agent.instrument.MethodHandleInstrumenter;
import com.welbezo.bugtale.agent.instrument.ScorchRunner;
import com.welbezo.bugtale.agent.instrument.SelectiveMethodClassVisitor;
import com.welbezo.bugtale.agent.instrument.SmallMethodCollectorClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThreadFixVisitor;
import com.welbezo.bugtale.agent.instrument.ThreadVisitor;
import com.welbezo.bugtale.agent.instrument.ThrowableClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class ClassTransformer {

    public static TraceConfig CONFIG = TraceConfig.DEFAULT;

    public static HashSet preloadClassNames = new HashSet();

    static {
        int jreVersion = PlatformUtil.getJREMajorVersion();
        if (jreVersion < 0) {
            LoggerUtil.warn("TT: failed to get jreVersion");
        }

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

    public static boolean init(TraceConfig.Builder builder) {
        CONFIG = builder.b();
        LoggerUtil.info("TT initialized: " + CONFIG);

        MethodPreparer.mpc();

        preloadAll();
        preloadClass("java/util/EnumMap");

        if (!HitCache.init()) return false;

        if (CONFIG.sC > 0) {
            ScorchRunner scorcher = new ScorchRunner(CONFIG.sC);
            Thread thread = new Thread(scorcher, "ACME-NEO-WARMUP");
            ScorchRunner.setThread(thread);
            thread.setDaemon(true);
            thread.start();
        }

        return true;
    }

    public static void updateConfig(TraceConfig.Builder builder) {
        TraceConfig.Builder curr = CONFIG.tB();
        curr.mMF(builder);
        CONFIG = curr.b();
        LoggerUtil.info("TT config updated: " + CONFIG);
    }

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

            if (CONFIG.dI) return bytes;

            long startTime = 0;

            if (CONFIG.nPL) {
                startTime = System.currentTimeMillis();
                Thread.currentThread().tC$++;
            }

            String cacheKey = null;

            if (CONFIG.c3rd && !isApp) {

                if (CONFIG.vI) LoggerUtil.info("V-INST: TT: cached 3rd party class " + name);

                cacheKey = ClassCacheKey.p(name, bytes);
                byte[] cachedClass = readCachedClass(cacheKey, isApp);
                if (cachedClass != null) return cachedClass;
            }

            ClassVersion bytecodeVersionHandler = new ClassVersion(bytes);

            if (shouldDump) writeDebugClass(name, bytes, "pre_");

            ClassReader cr = new ClassReader(bytes);

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

            ClassVisitor cv;


            if (CONFIG.dL) {
                cv = cw;
            } else {

                boolean isClassLoader = false;

                boolean doAppInstrumentation = isApp;

                if (CONFIG.dCLE) {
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
                    if (isApp) doAppInstrumentation = !isClassLoader(bytes);
                }


                if (doAppInstrumentation || (CONFIG.dCLE && isClassLoader)) {
                    if (bytecodeVersionHandler.shouldDiscardLocals()) {
                        LoggerUtil.warn("Instrumenting " + name + " without locals " +
                                "(class version being " + bytecodeVersionHandler.getReadableVersion() + " < 50 - Java 6)");
                    }
                    if (CONFIG.vI) LoggerUtil.info("V-INST: locals instrumentation for class " + name);
                    cv = new ClassTransformer2(cw, borrowCount, bytecodeVersionHandler, keepFixed, isClassLoader, userMethodNames, cacheTimeout);
                    if (CONFIG.nPL) {
                        Thread.currentThread().cIF$++;
                    }
                } else {
                    if (CONFIG.vI) LoggerUtil.info("V-INST: 3rd party instrumentation for class " + name);
                    cv = new FrameComputingClassVisitor2(cw, borrowCount, keepFixed, cacheTimeout, bytecodeVersionHandler);
                }
            }

            cv = new CallbackVisitor(cv);

            if (!CONFIG.dCBI) {
                cv = new BridgeVisitor(cv);
            }

            cv = new ExceptionHandlerClassVisitor(cv);

            if (!CONFIG.dCBI) {
                cv = new FrameVisitor(cv);
            }

            cv = new ClassLoaderInjector(cv, clazz, bytecodeVersionHandler.shouldGenerateFrames());

            if (!CONFIG.dCBI) {
                cv = new ThrowableClassVisitor(cv, clazz, preloadClassNames.contains(name));
            }

            cv = new MethodHandleInstrumenter(cv, borrowCount);

            if (Type.getInternalName(Thread.class).equals(name)) {
                cv = new ThreadVisitor(cv);
            }

            if (name.equals("com/welbezo/bugtale/agent/a/tvm/SDU")) {
                cv = new ThreadFixVisitor(cv);
            }

            HashSet methodsInAfter = new HashSet();
            HashSet methodsInBefore = new HashSet();

            if (isApp && CONFIG.sMMS > 0) {
                cv = new SmallMethodCollectorClassVisitor(cv, CONFIG.sMMS, methodsInBefore);
            }

            int readerConfig = 0;

            if (CONFIG.sISM && !bytecodeVersionHandler.shouldGenerateFrames()) {
                readerConfig = ClassReader.SKIP_FRAMES;

                if (CONFIG.vI) {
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
                cr.accept(new SelectiveMethodClassVisitor(new ClassWriter(0), name, methodsInBefore), 0);
            }

            if (!methodsInAfter.isEmpty()) {
                LoggerUtil.info("Printing methods after inst for: " + name);
                ClassReader postReader = new ClassReader(instrumentedClass);
                postReader.accept(new SelectiveMethodClassVisitor(new ClassWriter(0), name, methodsInAfter), 0);
            }

            if (cacheKey != null) {
                writeCachedClass(cacheKey, instrumentedClass, isApp, name);
            }

            if (CONFIG.nPL) {
                long endTime = System.currentTimeMillis();
                if (isApp)
                    Thread.currentThread().tSA$ += endTime - startTime;
                else
                    Thread.currentThread().tSA3rd$ += endTime - startTime;
            }

            if (CONFIG.vI) {
                LoggerUtil.info("V-INST: success transforming " + name);
            }

            return instrumentedClass;

        } catch (Throwable e) {
            if (CONFIG.pIE) {
                LoggerUtil.error("Failed to instrument: " + name + ", (" + e.getClass().getSimpleName() + ")", e);
            } else {
                LoggerUtil.error("Failed to instrument: " + name + ", " +
                        "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
            }
        }

        return null;
    }

    private static boolean isClassLoader(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        ClassLoaderDetector classLoaderDetector = new ClassLoaderDetector();
        cr.accept(classLoaderDetector, 0);
        return classLoaderDetector.isClassLoader;
    }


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

    private static void writeDebugClass(String name, byte[] bytes, String prefix) {
        FileOutputStream fos = null;
        try {
            File dir = new File(CONFIG.wCP);
            if (!dir.exists()) dir.mkdirs();
            String fName = name.replace("/", "_");
            fos = new FileOutputStream(new File(CONFIG.wCP, prefix + fName + ".class"));
            fos.write(bytes);
        } catch (IOException e) {
            LoggerUtil.error("Failed to write class: " + name + ", (" + e.getClass().getSimpleName()
                    + ", " + e.toString() + ")");
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }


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

    private static File getCacheFile(String cacheKey, boolean appClass) {
        String cacheFile = CONFIG.cP + File.separatorChar + (appClass ? "lc" : "3rd") + File.separatorChar + cacheKey.substring(0, 2) + File.separatorChar + cacheKey;
        return new File(cacheFile);
    }

    private static void preloadAll() {
        for (String preloadClassName : (HashSet<String>) preloadClassNames) {
            preloadClass(preloadClassName);
        }
    }

    private static void preloadClass(String preloadClassName) {
        try {
            Class.forName(preloadClassName.replace('/', '.'), false, null);
        } catch (Exception e) {
            LoggerUtil.error("TT: failed to preload class: " + preloadClassName, e);
        }
    }


    private static void addToSets(String[] methodNames, HashSet beforeSet, HashSet afterSet) {
        if (methodNames != null && methodNames.length > 0) {
            for (String methodName : methodNames) {
                beforeSet.add(methodName);
                afterSet.add(methodName);
            }
        }
    }

}
