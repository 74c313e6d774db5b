/*
 * Rewrites a class's bytes through a chain of ASM class visitors and keeps the agent's current
 * instrumentation config in the static field c. c must run first: it builds the config, preloads
 * exception and helper classes, and calls the native hooks once. uc later merges new settings into
 * the config. Each call to t either returns cached bytes for eligible non-local classes, or reads
 * the class, wraps a ClassWriter in visitors chosen by flags and class name, writes the output,
 * may dump, print and diff it, and stores it in the on-disk cache. The static initializer fills EC
 * and sets the default config, after tOI's preload has run.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.a.b.NativeBridge;
import com.welbezo.bugtale.agent.config.tvm.HS;
import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.N;
import com.welbezo.bugtale.agent.config.tvm.TC;
import com.welbezo.bugtale.agent.digest.Md5Util;
import com.welbezo.bugtale.agent.core.bridge.AH;
import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.bridge.RH;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.sysinfo.MPP;
import com.welbezo.bugtale.agent.instrument.ClassHashVisitor;
import com.welbezo.bugtale.agent.instrument.ConstantMethodRewriter;
import com.welbezo.bugtale.agent.instrument.ConstructorGuardClassVisitor;
import com.welbezo.bugtale.agent.instrument.ConstructorStackVisitor;
import com.welbezo.bugtale.agent.instrument.FrameClassAdapter;
import com.welbezo.bugtale.agent.instrument.FrameComputeClassVisitor;
import com.welbezo.bugtale.agent.instrument.GsdReplacingClassVisitor;
import com.welbezo.bugtale.agent.instrument.InstanceMethodRewriter;
import com.welbezo.bugtale.agent.instrument.MaxStackClassVisitor;
import com.welbezo.bugtale.agent.instrument.MethodHandleScanVisitor;
import com.welbezo.bugtale.agent.instrument.MethodHookClassVisitor;
import com.welbezo.bugtale.agent.instrument.MethodKeyClassVisitor;
import com.welbezo.bugtale.agent.instrument.MethodSelectClassVisitor;
import com.welbezo.bugtale.agent.instrument.SmallMethodClassVisitor;
import com.welbezo.bugtale.agent.instrument.SelectiveMethodClassVisitor;
import com.welbezo.bugtale.agent.instrument.StackSizeClassVisitor;
import com.welbezo.bugtale.agent.instrument.ThrowTrackingClassVisitor;
import com.welbezo.bugtale.agent.instrument.UncaughtHandlerClassVisitor;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Instruments class bytes for the agent and holds the instrumentation config.
 */
public class TT {
    /**
     * Internal, slash-separated names of exception and error classes; t passes
     * EC.contains(className) to ClassHashVisitor and c preloads each of them.
     */
    public static HashSet EC;
    /**
     * Set to TC.DEFAULT by the static initializer and replaced as a whole by c and uc.
     */
    public static TC c;
    /**
     * Set only through registerTVMOperations; initNativeMethods dereferences it, so it must be
     * registered before c runs whenever tOI is true.
     */
    public static TVMOperations tvmOperations;
    // whether the TVMOperations implementation class could be preloaded
    public static boolean tOI = preloadTvmOperationsClass();

    static {
        // This block runs after tOI's initializer, since static initializers run in source order,
        // so that preload happens while EC and c are still null.
        int jreMajorVersion = PlatformUtil.getJREMajorVersion();
        // A negative version only logs a warning; it then fails the > 6 test below, so the two
        // Java 7 classes are left out of EC.
        if (jreMajorVersion < 0) {
            // failure
            LoggerUtil.warn("TT: failed to get jreVersion");
        }
        EC = new HashSet();
        // Only JREs 7 and later get BootstrapMethodError and WrongMethodTypeException, which do
        // not exist before Java 7.
        if (jreMajorVersion > 6) {
            EC.add("java/lang/BootstrapMethodError");
            EC.add("java/lang/invoke/WrongMethodTypeException");
        }
        EC.add("java/lang/AbstractMethodError");
        EC.add("java/lang/ArithmeticException");
        EC.add("java/lang/ArrayIndexOutOfBoundsException");
        EC.add("java/lang/ArrayStoreException");
        EC.add("java/lang/ClassCastException");
        EC.add("java/lang/ClassCircularityError");
        EC.add("java/lang/ClassFormatError");
        EC.add("java/lang/ExceptionInInitializerError");
        EC.add("java/lang/IllegalAccessError");
        EC.add("java/lang/IllegalMonitorStateException");
        EC.add("java/lang/IncompatibleClassChangeError");
        EC.add("java/lang/InstantiationError");
        EC.add("java/lang/InternalError");
        EC.add("java/lang/LinkageError");
        EC.add("java/lang/NegativeArraySizeException");
        EC.add("java/lang/NoClassDefFoundError");
        EC.add("java/lang/NoSuchFieldError");
        EC.add("java/lang/NoSuchMethodError");
        EC.add("java/lang/NullPointerException");
        EC.add("java/lang/TypeNotPresentException");
        EC.add("java/lang/UnknownError");
        EC.add("java/lang/UnsatisfiedLinkError");
        EC.add("java/lang/UnsupportedClassVersionError");
        EC.add("java/lang/UnsupportedOperationException");
        EC.add("java/lang/reflect/InvocationTargetException");

        // REFLECTION specific
        EC.add("java/lang/InstantiationException");
        EC.add("java/lang/IllegalAccessException");

        // java.security
        EC.add("java/security/NoSuchProviderException");
        EC.add("java/security/NoSuchAlgorithmException");
        EC.add("java/security/GeneralSecurityException");

        c = TC.DEFAULT;
    }

    /**
     * Stores the instance that initNativeMethods calls; a later call replaces it.
     */
    public static void registerTVMOperations(TVMOperations ops) {
        tvmOperations = ops;
    }

    /**
     * Each step below runs once, in this order, and initNativeMethods at the end needs
     * tvmOperations already registered when tOI is true.
     */
    public static void c(ConfigBuilder configBuilder) {
        c = configBuilder.build();
        LoggerUtil.info("TT initialized: " + c);

        MPP.mpc();

        // Loads every EC class up front through the bootstrap loader, without running its static
        // initializer.
        preloadExceptionClasses();

        preloadClass("java/util/EnumMap", false);

        // These classes are warmed only when the third-party cache is on, the same flag that gates
        // cache reads in t.
        if (c.c3rd) {
            preloadThirdPartyClasses();
        }

        HS.init();

        initNativeMethods();

    }

    public static void uc(ConfigBuilder configBuilder) {
        // Starts from a builder of the current config and merges the given builder into it, then
        // swaps the result in with one assignment.
        ConfigBuilder toKeep = c.tB();
        toKeep.mergeFrom(configBuilder);

        c = toKeep.build();
        LoggerUtil.info("TT config updated: " + c);
    }

    /**
     * Instruments the given class bytes and returns the result, or null on failure.
     * Third-party classes are read from and written to the on-disk class cache.
     */
    @SuppressWarnings("unchecked")
    public static byte[] t(int jniEnvPtrInt, String className, byte[] classBytes, boolean localClass, boolean threeRdPartyLibrary, boolean shouldLogMethods, boolean dumpData,
                           String[] dumpFields, String[] methodNames, int readCount, boolean skipWrap, boolean bypassJava5Check, boolean instrumentThread) {

        // Any Throwable from the steps below ends in the catch, which logs and returns null;
        // nothing is cached for that class, since caching happens only after a full pass.
        try {
            ClassVersion classVersion = new ClassVersion(classBytes);
            // one instance, used by all visitors
            IC fipInfoCache = new IC(classVersion);

            // java/lang/Thread only gets the log mode visitor, unless it is explicitly instrumented
            if(!instrumentThread && className.equals("java/lang/Thread") ) {
                // Because of this early return, the later lM check for java/lang/Thread is reached
                // only when instrumentThread is true; with lM off, Thread's bytes come back
                // unchanged.
                if(c.lM) {
                    return instrumentThreadOnly(classBytes, fipInfoCache, classVersion);
                } else {
                    return classBytes;
                }
            }

            long start = 0;
            // With nPL set, tC$ on the current Thread is bumped, and the elapsed time is later
            // added to tSA$ for local classes or tSA3rd$ otherwise; a cache hit returns before any
            // time is added.
            if (c.nPL) {
                start = System.currentTimeMillis();
                Thread.currentThread().tC$++;
            }

            String stringHash = null;

            // for 3rd party libraries, read cache
            if (c.c3rd && !localClass && !threeRdPartyLibrary && readCount == 0) {
                // stringHash stays null unless this branch runs, and only a non-null hash gets the
                // result written to the cache, so only classes with localClass false,
                // threeRdPartyLibrary false and readCount 0 are cached.
                stringHash = Md5Util.md5(className, classBytes);

                // localClass is false here, so the lookup is always under the 3rd directory.
                byte[] cachedBytes = readCachedClass(stringHash, localClass);
                if (cachedBytes != null) {
                    if (c.vI) {
                        LoggerUtil.info("V-INST: TT: Using cached 3rd party class " + className);
                    }
                    return cachedBytes;
                }
            }

            if (dumpData) {
                writeClassDump(className, classBytes, "pre_");
            }

           ClassReader cr = new ClassReader(classBytes);

            // Passing cr lets ASM copy unchanged parts of the class straight from the reader;
            // flags 0 mean it computes neither max stack nor frames, so the visitors must supply
            // them.
            ClassWriter cw = new ClassWriter(cr, 0);

            HashMap methodMd5Diff = null;
            // The map exists only under lDL; it reaches the FrameClassAdapter branch of
            // selectVisitor, and logHashDiffs fills and logs it under the same flag.
            if (c.lDL) {
                methodMd5Diff = new HashMap();
            }

            // the visitor wrapped last receives the class events first
            MaxStackClassVisitor stackManager = new MaxStackClassVisitor(cw, fipInfoCache);
            // The innermost visitor, next to MaxStackClassVisitor, is whichever one selectVisitor
            // picks; every later wrapper sees each event before it.
            ClassVisitor cv = selectVisitor(stackManager, jniEnvPtrInt, className, classVersion, localClass, shouldLogMethods, dumpFields, readCount,
                    bypassJava5Check, methodMd5Diff, fipInfoCache);

            cv = new StackSizeClassVisitor(cv, fipInfoCache);

            // With dCBI set, ThrowTrackingClassVisitor, ConstructorGuardClassVisitor and
            // ClassHashVisitor are all left out of the chain.
            if(!c.dCBI) {
                cv = new ThrowTrackingClassVisitor(cv, fipInfoCache);
            }

            cv = new MethodHookClassVisitor(cv, fipInfoCache);

            if(!c.dCBI) {
                cv = new ConstructorGuardClassVisitor(cv, fipInfoCache);
            }

            if (bypassJava5Check) {
                cv = new SelectiveMethodClassVisitor(cv, classVersion.shouldGenerateFrames(), fipInfoCache);
            }

            // Added only with skipWrap; it is told whether the class is in EC and whether it is
            // listed in c.iEX.
            if (!c.dCBI && skipWrap) {
                boolean isIgnored = c.iEX.contains(className);
                cv = new ClassHashVisitor(cv, EC.contains(className), fipInfoCache, isIgnored);
            }

            ClassVisitor methodHandleVisitor = new MethodHandleScanVisitor(cv, jniEnvPtrInt, fipInfoCache);

            // UncaughtHandlerClassVisitor for Thread, or a rewriter for one of three agent
            // classes, wraps around the method handle scanner here.
            cv = addClassSpecificVisitors(methodHandleVisitor, className, fipInfoCache);

            if(c.lM && className.equals("java/lang/Thread")){
                cv = new ConstructorStackVisitor(cv, fipInfoCache);
            }

            // Both sets start empty; SmallMethodClassVisitor is given before, and collectNames
            // adds each requested name to both, so printMethods prints only when something was
            // added.
            HashSet before = new HashSet();
            HashSet after = new HashSet();

            // Added last, so it is the outermost visitor and sees the class events first; it is
            // skipped when sMMS is zero or negative.
            if (localClass && c.sMMS > 0) {
                cv = new SmallMethodClassVisitor(cv, c.sMMS, before);
            }

            int cvFlags = 0;
            // Classes whose version says no frames should be generated are read with SKIP_FRAMES,
            // so their StackMapTable is not passed to the visitors.
            if (!classVersion.shouldGenerateFrames()) {
                cvFlags = ClassReader.SKIP_FRAMES;
                if (c.vI) {
                    LoggerUtil.info("Skipping StackMapTable for " + className + ". Bytes contain an invalid StackMap");
                }
            }
            // One pass drives every visitor; the output bytes exist only after accept returns.
            cr.accept(cv, cvFlags);

            byte[] newBytes = cw.toByteArray();

            if (dumpData) {
                writeClassDump(className, newBytes, "post_");
            }

            collectNames(methodNames, before, after);

            // The original methods come from cr again; the instrumented ones come from a new
            // reader over newBytes.
            printMethods(cr, className, newBytes, before, after);

            logHashDiffs(className, cr, newBytes, methodMd5Diff);

            // cache the instrumented 3rd party class bytes
            if (stringHash != null) {
                // Keyed by the hash of the original name and bytes, so a later eligible load of
                // the identical class gets these bytes back from readCachedClass.
                cacheClass(stringHash, localClass, newBytes, className);
            }

            if (c.nPL) {
                long end = System.currentTimeMillis();
                if (localClass) {
                    Thread.currentThread().tSA$ += (end - start);
                } else {
                    Thread.currentThread().tSA3rd$ += (end - start);
                }
            }

            if (c.vI) {
                LoggerUtil.info("V-INST: success transforming " + className);
            }

            return newBytes;
        } catch (Throwable e) {
            if (c.pIE) {
                LoggerUtil.error("Failed to instrument: " + className + ", (" + e.getClass().getSimpleName() + ")", e);
            } else {
                LoggerUtil.error("Failed to instrument: " + className + ", (" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
            }
            return null;
        }
    }

    /**
     * Only ConstructorStackVisitor over MaxStackClassVisitor, with a writer that does not copy
     * from the reader and the same frame-skipping rule as t; there is no cache, dump or timing
     * step.
     */
    private static byte[] instrumentThreadOnly(byte[] classBytes, IC fipInfoCache, ClassVersion classVersion) {
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(0);

        // the visitor wrapped last receives the class events first
        MaxStackClassVisitor stackManager = new MaxStackClassVisitor(cw, fipInfoCache);
        ClassVisitor cv = new ConstructorStackVisitor(stackManager, fipInfoCache);

        int cvFlags = 0;
        if (!classVersion.shouldGenerateFrames()) {
            cvFlags = ClassReader.SKIP_FRAMES;
        }
        cr.accept(cv, cvFlags);

        byte[] newBytes = cw.toByteArray();

        return newBytes;
    }

    /**
     * With dCLE off, FrameClassAdapter is chosen only for a local class whose marker
     * (bypassJava5Check in t) is false; with dCLE on, localClass or marker is enough. Example:
     * localClass false, marker true gives FrameClassAdapter with dCLE on but
     * FrameComputeClassVisitor with it off. With dL set, FrameComputeClassVisitor is always
     * chosen.
     */
    private static ClassVisitor selectVisitor(ClassVisitor cv, int jniPtrInt, String className, ClassVersion classVersion,
                                              boolean localClass, boolean hashOps, String[] dumpFields, int readCount, boolean marker, HashMap methodMd5Diff, IC fipInfoCache) {
        boolean instrumentLocals = c.dCLE ? localClass : localClass && !marker;
        if (!c.dL && (instrumentLocals || c.dCLE && marker)) {
            // This only logs; old class versions still go to FrameClassAdapter.
            if (classVersion.shouldDiscardLocals()) {
                LoggerUtil.info("Instrumenting " + className + " without locals (class version being " + classVersion.getReadableVersion() + " < 50 - Java 6)");
            }

            if (c.vI) {
                LoggerUtil.info("V-INST: locals instrumentation for class " + className);
            }

            cv = new FrameClassAdapter(cv, jniPtrInt, classVersion, hashOps, marker, dumpFields, readCount, methodMd5Diff,
                    fipInfoCache);
            // cIF$ on the current Thread counts classes taking this branch while nPL is set.
            if (c.nPL) {
                Thread.currentThread().cIF$++;
            }
        } else {
            if (c.vI) {
                LoggerUtil.info("V-INST: 3rd party instrumentation for class " + className);
            }

            cv = new FrameComputeClassVisitor(cv, jniPtrInt, hashOps, readCount, classVersion, fipInfoCache);
        }
        return cv;
    }

    /**
     * Tests exact internal names; all four names differ, so at most one visitor is added for a
     * class.
     */
    private static ClassVisitor addClassSpecificVisitors(ClassVisitor cv, String className, IC fipInfoCache) {
        if (Type.getInternalName(Thread.class).equals(className)) {
            cv = new UncaughtHandlerClassVisitor(cv, fipInfoCache);
        }

        if (className.equals("com/welbezo/bugtale/agent/a/tvm/SDU")) {
            cv = new GsdReplacingClassVisitor(cv, fipInfoCache);
        }

        if (className.equals("com/welbezo/bugtale/agent/a/tvm/FC")) {
            cv = new InstanceMethodRewriter(cv, fipInfoCache);
        }

        if (className.equals("com/welbezo/bugtale/agent/a/tvm/FLC")) {
            // The ten config values go in as the f group, then the lf group, each ordered O, I, L,
            // F, D.
            cv = new ConstantMethodRewriter(cv,
                    c.fOl,
                    c.fIl,
                    c.fLl,
                    c.fFl,
                    c.fDl,
                    c.lfOl,
                    c.lfIl,
                    c.lfLl,
                    c.lfFl,
                    c.lfDl,
                    fipInfoCache
            );
        }

        return cv;
    }

    /**
     * Returns null for a missing file or any IOException, which t treats as a cache miss. The
     * array is sized from the file length cast to int and filled by one read call.
     */
    private static byte[] readCachedClass(String hash, boolean localClass) {
        try {
            File cf = cacheFile(hash, localClass);
            if (!cf.exists()) {
                return null;
            }

            byte[] content = new byte[(int) cf.length()];

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cf);
                fis.read(content);
            } finally {
                IOUtil.closeQuietly(fis);
            }

            return content;
        } catch (IOException e) {
            // fail gracefully - assume no cache available
            return null;
        }
    }

    /**
     * Opens the file through FileUtil under c.cP; a failed write is only logged, and t still
     * returns the bytes.
     */
    private static void cacheClass(String hash, boolean lc, byte[] newBytes, String className) {
        FileOutputStream fos = null;
        try {
            File cf = cacheFile(hash, lc);
            fos = FileUtil.openFileForWrite(c.cP, cf);
            fos.write(newBytes);
        } catch (IOException e) {
            LoggerUtil.error("Failed to cache class: " + className + ", (" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }

    //
    // Writes the class bytes to the dump directory, the file name prefixed with the given tag.
    //

    private static void writeClassDump(String className, byte[] newBytes, String tag) {
        FileOutputStream fos = null;
        try {
            // Example: tag pre_ and java/util/HashMap give the name pre_java_util_HashMap under
            // c.wCP.
            String cfPath = tag + className.replace('/', '_');
            fos = FileUtil.openClassFileForWrite(c.wCP, cfPath);
            fos.write(newBytes);
        } catch (IOException e) {
            LoggerUtil.error("Failed to write class: " + className + ", (" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }

    private static File cacheFile(String hash, boolean localClass) {
        // Layout: c.cP, then lc or 3rd, then inst-ver-1, then a folder named by the first two hash
        // characters, then the full hash. A hash starting with ab goes to .../3rd/inst-ver-1/ab/
        // followed by that hash.
        String path = c.cP + File.separatorChar + (localClass ? "lc" : "3rd") + File.separatorChar + "inst-ver-1" +
                File.separatorChar + hash.substring(0, 2) + File.separatorChar + hash;
        final File file = new File(path);
        return file;
    }

    private static void preloadExceptionClasses() {
        for (Iterator i = EC.iterator(); i.hasNext(); ) {
            String className = (String) i.next();
            preloadClass(className, false);
        }
    }

    private static void preloadThirdPartyClasses() {
        // preloads the classes used by the class cache by writing and deleting a dummy cache entry
        byte[] dummyBytes = new byte[0];
        // The dummy entry is a zero-length file under the 3rd directory, written through
        // cacheClass and then deleted by the same path.
        String hash = Md5Util.md5("dummyPackage/dummyClass", dummyBytes);

        preloadClass("java/lang/Void", false);
        //for java 9, class reflect/UTF8 is moved to package jdk.internal.reflect (moved from sun.reflect)

        if(PlatformUtil.getJREMajorVersion() >= 9) {
            preloadClass("jdk/internal/reflect/UTF8", false);
        } else{
            preloadClass("sun/reflect/UTF8", false);
        }

        cacheClass(hash, false, dummyBytes, "dummyPackage/dummyClass");
        cacheFile(hash, false).delete();
    }

    /**
     * Runs from tOI's field initializer; unlike the other preloads, it initializes the class and
     * uses TT's own class loader.
     */
    public static boolean preloadTvmOperationsClass() {
        return preloadClass("com/welbezo/bugtale/agent/frames/v2/TVMOperationsImpl", true, TT.class.getClassLoader());
    }

    private static boolean preloadClass(String className, boolean init) {
        // Loads through the null (bootstrap) loader without initializing the class.
        return preloadClass(className, false, null);
    }

    private static boolean preloadClass(String className, boolean init, ClassLoader cl) {
        try {
            // Converts the internal name to the dotted binary name Class.forName expects; an
            // Exception is logged and yields false.
            Class.forName(className.replace('/', '.'), init, cl);
            return true;
        } catch(Exception e) {
            LoggerUtil.error("TT: failed to preload class: " + className, e);
            return false;
        }
    }

    private static void collectNames(String[] methodNames, HashSet before, HashSet after) {
        // A null or empty methodNames leaves both sets unchanged.
        if (methodNames != null && methodNames.length > 0) {
            for (String methodName : methodNames) {
                before.add(methodName);
                after.add(methodName);
            }
        }
    }

    private static void printMethods(ClassReader cr, String className, byte[] newBytes, HashSet before, HashSet after) {
        if (!before.isEmpty()) {
            LoggerUtil.info("Printing methods before inst for: " + className);
            ClassVisitor ckv = new MethodSelectClassVisitor(new ClassWriter(0), className, before);
            cr.accept(ckv, 0);
        }

        if (!after.isEmpty()) {
            LoggerUtil.info("Printing methods after inst for: " + className);
            ClassReader cr2 = new ClassReader(newBytes); // read from new bytes
            ClassVisitor ckv2 = new MethodSelectClassVisitor(new ClassWriter(0), className, after);
            cr2.accept(ckv2, 0);
        }
    }

    private static void logHashDiffs(String className, ClassReader cr, byte[] newBytes, HashMap diffHash) {
        if (!c.lDL) {
            return;
        }

        // Both MethodKeyClassVisitor passes share diffHash: the first reads the original bytes
        // with the prefix pre-inst, the second reads newBytes with the prefix post-inst. Each
        // entry is then diag-logged as className.key: value.
        ClassVisitor checkKeyVisitor = new MethodKeyClassVisitor(diffHash, "pre-inst: ");
        cr.accept(checkKeyVisitor, 0);
        ClassReader cr2 = new ClassReader(newBytes);
        checkKeyVisitor = new MethodKeyClassVisitor(diffHash, ", post-inst: ");
        cr2.accept(checkKeyVisitor, 0);

        Set entrySet = diffHash.entrySet();
        for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            TakipiAgentLogger.diagLog(className + "." + (String) entry.getKey() + ": " + (String) entry.getValue());
        }
    }

    private static void initNativeMethods() {
        // Returns with a warning when the TVMOperations class could not be preloaded; otherwise
        // inm$ on the current Thread stays true for the whole sequence and is reset at the end.
        if(!tOI) {
            LoggerUtil.warn("Can't initialize native methods, Initialization was not successful");
            return;
        }
        Thread.currentThread().inm$ = true;
        // call each hook once with dummy arguments so its initialization is done up front

        AH.iH(null, null, null, null, false, null);

        AODI.gII(-1, null, -1);

        ThrowableHandler.c(null, false);

        EH.t(null, false);

        // Reads tvmOperations directly, so registerTVMOperations must have run before c.
        tvmOperations.initializeNativeMethods();

        MH.cc(null, null, false);
        MH.cctx(-1L, null, -1);
        MH.cm(-1L, null, null, null, null, null, null, -1, -1, -1, -1, -1L);

        RH.h(-1, null);

        XH.cpf(null, null, null, null);
        XH.h(null, -1, null);
        XH.i(null, -1, null, -1);
        com.welbezo.bugtale.agent.core.bridge.CH.i(null, -1, null, -1);

        NativeBridge.i(null, -1, null, -1);

        TakipiAgentLogger.flushLog();
        TakipiAgentLogger.flushDiagLog();

        UniversalHasher.jniHashInit();

        Thread.currentThread().inm$ = false;

    }
}
