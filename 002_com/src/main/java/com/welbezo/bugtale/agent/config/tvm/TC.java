/*
 * Holds one fixed set of agent configuration values and turns them into a ConfigBuilder. Instances
 * come only from the public create factory, which forwards every argument in order to the private
 * constructor, or from the shared DEFAULT instance built by the no-argument constructor. The
 * constructor copies each argument into a public final field, changing only the trace node count,
 * where -1 becomes Integer.MAX_VALUE. tB then pushes those fields, one setter at a time, into a
 * fresh ConfigBuilder. toString prints the stored values as labelled pairs for logging.
 */
package com.welbezo.bugtale.agent.config.tvm;

import com.welbezo.bugtale.agent.config.ConfigBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Both constructors are private, so create and DEFAULT are the only ways to get an instance, and
 * every value is fixed once the constructor returns.
 */
public class TC {
    /**
     * Three distinct int codes, 0, 1 and 2, exposed as public constants; nothing in this class
     * reads them.
     */
    public final static int THROWABLE_UNSUPPORTED = 0;
    public final static int THROWABLE_HAS_BACKTRACE = 1;
    public final static int THROWABLE_HAS_WALKBACK = 2;

    /**
     * Public default local counts; of these, DEFAULT only uses DEFAULT_FRAME_OBJECT_LOCALS, and
     * only as the value passed for its maxStackPrintDepth argument, so DEFAULT.mSPD is 6.
     */
    public final static int DEFAULT_FRAME_OBJECT_LOCALS = 6;
    public final static int DEFAULT_FRAME_INT_LOCALS = 6;
    public final static int DEFAULT_FRAME_PRIM_LOCALS = 0;
    public final static int DEFAULT_LEAFFRAME_OBJECT_LOCALS = 4;
    public final static int DEFAULT_LEAFFRAME_INT_LOCALS = 8;
    public final static int DEFAULT_LEAFFRAME_PRIM_LOCALS = 4;
    public final static int DEFAULT_INITIAL_STACK_SIZE = 1024;

    /**
     * Built once, during class initialization, by the no-argument constructor and shared by every
     * caller. final only fixes the reference: its sets and maps are ordinary HashSet and HashMap
     * objects reachable through public fields, so adding to one of them changes DEFAULT for
     * everyone.
     */
    public final static TC DEFAULT = new TC();

    /**
     * The six String fields hold the classPrefix through walkbackClassPrefix arguments exactly as
     * given, with no null or format check.
     */
    public final String cP;
    public final String bC;
    public final String sBC;
    public final String pP;
    public final String aP;
    public final String wCP;

    /**
     * Flags and limits are stored exactly as passed, with no range validation; tMNC is the only
     * field whose value the constructor changes.
     */
    public final boolean sLFS;
    public final boolean lAS;
    public final boolean eM;
    public final int sMMS;
    public final int dSD;
    public final boolean pM;
    public final int tMM;

    public final boolean dIII;
    public final boolean lFS;
    public final boolean lDL;
    public final boolean dCB;
    public final boolean dCBI;
    public final boolean dL;
    public final boolean dRI;
    public final boolean nPL;
    public final boolean c3rd;
    public final boolean dCLE;

    public final boolean dbgM;
    public final boolean pIE;
    public final boolean pSM;
    public final boolean vI;
    public final boolean hL;
    public final int fFTM;
    public final int tSF;
    public final boolean nBT;
    public final boolean nUJA;
    public final int cMC;

    public final int cMLL;

    public final int fOl;
    public final int fIl;
    public final int fLl;
    public final int fFl;
    public final int fDl;
    public final int lfOl;
    public final int lfIl;
    public final int lfLl;
    public final int lfFl;
    public final int lfDl;
    /**
     * Raw Set and Map types, so element types are not checked at compile time. The constructor
     * stores the caller's collection references without copying them, so later changes the caller
     * makes to those collections show through these fields.
     */
    public final Set pCL;
    public final Set pPA;
    public final Set dCL;
    public final Set dPA;
    public final boolean dFfl;
    public final boolean eF;
    public final boolean dLF;
    public final int tSMMS;
    public final int tMNC;
    public final int tNSMMS;
    public final Map dMSO;
    public final Set dCSO;
    public final Set dPSO;
    public final boolean sOA;
    public final int tTMMS;
    public final Map dMTO;
    public final Set dCTO;
    public final Set dPTO;
    public final boolean tOA;
    public final boolean lM;
    public final int iSS;
    public final boolean dSR;
    public final int mSPD;
    public final int mETU;
    public final boolean aT;
    public final Set iEX;
    public boolean requireIndex, useThrowableHook, useAlternateHook, readLocalsDirectly, simpleStackPush, skipGeneratedInstrumentation;

    /**
     * Produces the DEFAULT values: empty strings, all booleans false, and -1 for most size and
     * count limits. tMM, tSF, cMLL and iSS are 0, mSPD is 6 and mETU is 5, and every collection is
     * a new empty HashSet or HashMap.
     */
    private TC() {
        // Arguments are positional, matching the 70-parameter constructor below; the -1 in the
        // fifty-third position is traceMaxNodeCount, which the constructor turns into
        // Integer.MAX_VALUE for DEFAULT.
        this("", "", "", "", "", "", false, false, false, -1, -1,
                false, 0, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false,
                -1, 0, false, false,
                -1, 0,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                new HashSet(), new HashSet(), new HashSet(), new HashSet(), false, false, false,
                -1, -1, -1, new HashMap(), new HashSet(), new HashSet(), false,
                -1, new HashMap(), new HashSet(), new HashSet(), false,
                false, 0, false, DEFAULT_FRAME_OBJECT_LOCALS, 5, false, new HashSet());
    }

    /**
     * Takes 70 positional parameters, many of them adjacent booleans or ints, so passing two of
     * them in swapped order still compiles and silently stores each value in the other's field.
     */
    private TC(String classPrefix, String baseClassName, String stackBaseClassName, String packagePrefix, String agentPrefix,
                        String walkbackClassPrefix,
                        boolean stackLocalFrameSkip, boolean logAllStacks, boolean enableMonitoring,
                        int stackMaxMethodSize, int dumpStackDepth, boolean printMethods, int traceMaxMethods,
                        boolean dumpInstructionIndex, boolean logFrameSizes, boolean logDebugLines,
                        boolean dumpClassBytes, boolean dumpClassBytesIndex, boolean dumpLocals, 
                        boolean dumpRuntimeInfo, boolean noPrintLabels, boolean checkThirdParty,
                        boolean dumpCallLineEntries, boolean debugMode, boolean printInstructionEvents,
                        boolean printStackMaps, boolean verifyInstructions, boolean halfLocals,
                        int frameFlagTraceMode, int traceStackFrames,
                        boolean noBacktrace, boolean noUnusedJumpAnalysis, int callMaxCount,
                        int callMaxLocalLimit,
                        int frameObjectLocals, int frameIntLocals, int frameLongLocals, int frameFloatLocals, int frameDoubleLocals,
                        int leafFrameObjectLocals, int leafFrameIntLocals, int leafFrameLongLocals, int leafFrameFloatLocals, int leafFrameDoubleLocals,
                        Set probeClassList, Set probePackageAllowList, Set dumpClassList, Set dumpPackageAllowList,
                        boolean dumpFileFlag, boolean enableFiltering, boolean dumpLineFilter,
                        int traceStackMaxMethodSize, int traceMaxNodeCount, int traceNodeStackMaxMethodSize,
                        Map dumpMethodSizeOverrides, Set dumpClassSizeOverrides, Set dumpPackageSizeOverrides,
                        boolean skipOverrideAnalysis, int traceTotalMethodSize,
                        Map dumpMethodTraceOverrides, Set dumpClassTraceOverrides, Set dumpPackageTraceOverrides,
                        boolean traceOverrideAnalysis, boolean logMode, int initialStackSize, boolean dumpStackRecords,
                        int maxStackPrintDepth, int maxExceptionTraceUnits, boolean allowTracing, Set ignoredExceptions) {
        // Fields are not assigned in parameter order (cMLL and iEX come late), but Java requires
        // every final field to be assigned exactly once on every path, so leaving one out or
        // assigning one twice fails to compile.
        this.cP = classPrefix;
        this.bC = baseClassName;
        this.sBC = stackBaseClassName;
        this.pP = packagePrefix;
        this.aP = agentPrefix;
        this.wCP = walkbackClassPrefix;
        this.sLFS = stackLocalFrameSkip;
        this.lAS = logAllStacks;
        this.eM = enableMonitoring;
        this.sMMS = stackMaxMethodSize;
        this.dSD = dumpStackDepth;
        this.pM = printMethods;
        this.tMM = traceMaxMethods;
        this.dIII = dumpInstructionIndex;
        this.lFS = logFrameSizes;
        this.lDL = logDebugLines;
        this.dCB = dumpClassBytes;
        this.dCBI = dumpClassBytesIndex;
        this.dL = dumpLocals;
        this.dRI = dumpRuntimeInfo;
        this.nPL = noPrintLabels;
        this.c3rd = checkThirdParty;
        this.dCLE = dumpCallLineEntries;
        this.dbgM = debugMode;
        this.pIE = printInstructionEvents;
        this.pSM = printStackMaps;
        this.vI = verifyInstructions;
        this.hL = halfLocals;
        this.fFTM = frameFlagTraceMode;
        this.tSF = traceStackFrames;
        this.nBT = noBacktrace;
        this.nUJA = noUnusedJumpAnalysis;
        this.cMC = callMaxCount;
        this.fOl = frameObjectLocals;
        this.fIl = frameIntLocals;
        this.fLl = frameLongLocals;
        this.fFl = frameFloatLocals;
        this.fDl = frameDoubleLocals;
        this.lfOl = leafFrameObjectLocals;
        this.lfIl = leafFrameIntLocals;
        this.lfLl = leafFrameLongLocals;
        this.lfFl = leafFrameFloatLocals;
        this.lfDl = leafFrameDoubleLocals;
        this.cMLL = callMaxLocalLimit;
        this.pCL = probeClassList;
        this.pPA = probePackageAllowList;
        this.dCL = dumpClassList;
        this.dPA = dumpPackageAllowList;
        this.dFfl = dumpFileFlag;
        this.eF = enableFiltering;
        this.dLF = dumpLineFilter;
        this.tSMMS = traceStackMaxMethodSize;
        // iEX is assigned ahead of the node-count branch; its position among the assignments has
        // no effect because nothing here reads it.
        this.iEX = ignoredExceptions;

        // -1 means no limit
        if (traceMaxNodeCount == -1) {
            // Example: traceMaxNodeCount -1 becomes tMNC 2147483647, which tB later passes to
            // setThreadMinCount.
            this.tMNC = Integer.MAX_VALUE;
        } else {
            // Every other value is kept unchanged, including 0 and negatives other than -1: 500
            // stays 500 and -5 stays -5.
            this.tMNC = traceMaxNodeCount;
        }
        // The remaining size limits and override collections, through aT, are copied without
        // adjustment.
        this.tNSMMS = traceNodeStackMaxMethodSize;
        this.dMSO = dumpMethodSizeOverrides;
        this.dCSO = dumpClassSizeOverrides;
        this.dPSO = dumpPackageSizeOverrides;
        this.sOA = skipOverrideAnalysis;
        this.tTMMS = traceTotalMethodSize;
        this.dMTO = dumpMethodTraceOverrides;
        this.dCTO = dumpClassTraceOverrides;
        this.dPTO = dumpPackageTraceOverrides;
        this.tOA = traceOverrideAnalysis;
        this.lM = logMode;
        this.iSS = initialStackSize;
        this.dSR = dumpStackRecords;
        this.mSPD = maxStackPrintDepth;
        this.mETU = maxExceptionTraceUnits;
        this.aT = allowTracing;
    }

    /**
     * Creates a new ConfigBuilder on every call and copies the fields into it one setter at a
     * time, so repeated calls return independent builder objects. It returns the builder without
     * finishing it, leaving further changes and the final step to the caller.
     */
    public ConfigBuilder tB() {
        ConfigBuilder b = new ConfigBuilder();
        b.setClassPrefix(this.cP);
        b.setBaseClass(this.bC);
        b.setSuperBaseClass(this.sBC);
        b.setPackagePrefix(this.pP);
        b.setAgentPackage(this.aP);
        b.setWrapperClassPath(this.wCP);
        b.setSkipLoggingFrames(this.sLFS);
        // Some flags have only an enable call: when the field is false no call is made, so the
        // builder keeps its own starting value rather than being set to false.
        if (this.lAS) {
            b.enableListenAllStacks();
        }
        b.setEnableMetrics(this.eM);
        b.setSampleMaxSize(this.sMMS);
        b.setDumpSnapshotDelay(this.dSD);
        b.setProfileMode(this.pM);
        b.setTraceMaxMemory(this.tMM);
        b.setDumpIgnoredInstrumentation(this.dIII);
        b.setLogFailedStacks(this.lFS);
        b.setLogDebugLevel(this.lDL);
        b.setDisableCallbacks(this.dCB);
        b.setDisableCallbackInstrumentation(this.dCBI);
        b.setDebugLogging(this.dL);
        b.setDisableRuntimeInstrumentation(this.dRI);
        b.setNoPrintLog(this.nPL);
        b.setThirdPartyCalls(this.c3rd);
        // The same enable-only pattern applies to dCLE, dbgM, pIE and pSM: a false field leaves
        // that builder setting untouched.
        if (this.dCLE) {
            b.enableDisableClassLoaderEvents();
        }
        if (this.dbgM) {
            b.enableDebugMode();
        }
        if (this.pIE) {
            b.enablePrintInitEvents();
        }
        if (this.pSM) {
            b.enablePrintStateMachine();
        }
        b.setVerboseInit(this.vI);
        b.setHideLogs(this.hL);
        // fFTM and tSF are passed as stored; for DEFAULT these are -1 and 0.
        b.setFastFlushThreshold(this.fFTM);
        b.setTraceSampleFactor(this.tSF);
        b.setNoBytecodeTransform(this.nBT);
        b.setNoUnsafeAccess(this.nUJA);
        // cMC and cMLL go to separate setters; DEFAULT gives them -1 and 0.
        b.setClassMatchCount(this.cMC);
        b.setClassMatchLimit(this.cMLL);
        // The ten frame and leaf-frame counts are passed one to one, in the same object, int,
        // long, float, double order in which the constructor received them.
        b.setFilterOuterLevel(this.fOl);
        b.setFilterInnerLevel(this.fIl);
        b.setFilterLeafLevel(this.fLl);
        b.setFilterFrameLevel(this.fFl);
        b.setFilterDeepLevel(this.fDl);
        b.setLightFilterOuter(this.lfOl);
        b.setLightFilterInner(this.lfIl);
        b.setLightFilterLeaf(this.lfLl);
        b.setLightFilterFrame(this.lfFl);
        b.setLightFilterDeep(this.lfDl);
        // The four set fields pass their references straight to the builder; tB makes no copy of
        // them.
        b.setPrioritizedClasses(this.pCL);
        b.setPrioritizedPackages(this.pPA);
        b.setDeprioritizedClasses(this.dCL);
        b.setDeprioritizedPackages(this.dPA);
        b.setDropFinalFrames(this.dFfl);
        b.setEnableFiltering(this.eF);
        b.setDropLoggingFrames(this.dLF);
        b.setThreadSampleMaxSize(this.tSMMS);
        // If -1 was given at construction, tMNC now holds Integer.MAX_VALUE, and that value is
        // what the builder receives.
        b.setThreadMinCount(this.tMNC);
        b.setThreadNonSampleMaxSize(this.tNSMMS);
        // The three size-override collections are set before the update call below it.
        b.setDropMethodSignatureOverrides(this.dMSO);
        b.setDropClassSetOverrides(this.dCSO);
        b.setDropPackageSetOverrides(this.dPSO);
        // Called only after all three size-override setters above it, and instead of passing sOA,
        // which this method never reads.
        b.updateSkipOverridesActive();
        b.setThreadTotalMaxSize(this.tTMMS);
        // The three trace overrides follow the same order: all three are set first.
        b.setDropMethodTraceOverrides(this.dMTO);
        b.setDropClassTraceOverrides(this.dCTO);
        b.setDropPackageTraceOverrides(this.dPTO);
        // The trace counterpart of the earlier update call, placed after the three trace-override
        // setters; tOA is not passed.
        b.updateTraceOverridesActive();
        b.setLogMode(this.lM);
        // iSS goes to setInitialSampleSize as stored; it is 0 for DEFAULT.
        b.setInitialSampleSize(this.iSS);
        b.setDropStackRecords(this.dSR);
        // mSPD and mETU are passed unchanged; for DEFAULT these are 6 and 5.
        b.setMaxSpanDepth(this.mSPD);
        b.setMaxEventsTotal(this.mETU);
        b.setAlwaysTrace(this.aT);
        // iEX is the last value copied; the collection reference itself is handed to the builder.
        b.setIgnoredExceptions(this.iEX);
        return b;
    }

    /**
     * The public entry point for a custom configuration. Its parameters match the private
     * constructor one for one, so a new setting must be added to the field list, both parameter
     * lists, this forwarding call, and tB and toString to be carried through.
     */
    public static TC create(String classPrefix, String baseClassName, String stackBaseClassName, String packagePrefix, String agentPrefix, 
                              String walkbackClassPrefix,
                              boolean stackLocalFrameSkip, boolean logAllStacks, boolean enableMonitoring,
                              int stackMaxMethodSize, int dumpStackDepth, boolean printMethods, int traceMaxMethods,
                              boolean dumpInstructionIndex, boolean logFrameSizes, boolean logDebugLines,
                              boolean dumpClassBytes, boolean dumpClassBytesIndex, boolean dumpLocals, 
                              boolean dumpRuntimeInfo, boolean noPrintLabels, boolean checkThirdParty,
                              boolean dumpCallLineEntries, boolean debugMode, boolean printInstructionEvents,
                              boolean printStackMaps, boolean verifyInstructions, boolean halfLocals,
                              int frameFlagTraceMode, int traceStackFrames,
                              boolean noBacktrace, boolean noUnusedJumpAnalysis, int callMaxCount,
                              int callMaxLocalLimit,
                              int frameObjectLocals, int frameIntLocals, int frameLongLocals, int frameFloatLocals, int frameDoubleLocals,
                              int leafFrameObjectLocals, int leafFrameIntLocals, int leafFrameLongLocals, int leafFrameFloatLocals, int leafFrameDoubleLocals,
                              Set probeClassList, Set probePackageAllowList, Set dumpClassList, Set dumpPackageAllowList,
                              boolean dumpFileFlag, boolean enableFiltering, boolean dumpLineFilter,
                              int traceStackMaxMethodSize, int traceMaxNodeCount, int traceNodeStackMaxMethodSize,
                              Map dumpMethodSizeOverrides, Set dumpClassSizeOverrides, Set dumpPackageSizeOverrides,
                              boolean skipOverrideAnalysis, int traceTotalMethodSize,
                              Map dumpMethodTraceOverrides, Set dumpClassTraceOverrides, Set dumpPackageTraceOverrides,
                              boolean traceOverrideAnalysis, boolean logMode, int initialStackSize, boolean dumpStackRecords,
                              int maxStackPrintDepth, int maxExceptionTraceUnits, boolean allowTracing, Set ignoredExceptions) {
        // Forwards each argument in the same position with nothing changed; the -1 node-count
        // handling happens in the constructor, not here.
        return new TC(classPrefix, baseClassName, stackBaseClassName, packagePrefix, agentPrefix,
                               walkbackClassPrefix,
                               stackLocalFrameSkip, logAllStacks, enableMonitoring,
                               stackMaxMethodSize, dumpStackDepth, printMethods, traceMaxMethods,
                               dumpInstructionIndex, logFrameSizes, logDebugLines,
                               dumpClassBytes, dumpClassBytesIndex, dumpLocals, 
                               dumpRuntimeInfo, noPrintLabels, checkThirdParty,
                               dumpCallLineEntries, debugMode, printInstructionEvents,
                               printStackMaps, verifyInstructions, halfLocals, 
                               frameFlagTraceMode, traceStackFrames, noBacktrace, noUnusedJumpAnalysis, 
                               callMaxCount, callMaxLocalLimit,
                               frameObjectLocals, frameIntLocals, frameLongLocals, frameFloatLocals, frameDoubleLocals,
                               leafFrameObjectLocals, leafFrameIntLocals, leafFrameLongLocals, leafFrameFloatLocals, leafFrameDoubleLocals,
                               probeClassList, probePackageAllowList, dumpClassList, dumpPackageAllowList,
                               dumpFileFlag, enableFiltering, dumpLineFilter,
                               traceStackMaxMethodSize, traceMaxNodeCount, traceNodeStackMaxMethodSize,
                               dumpMethodSizeOverrides, dumpClassSizeOverrides, dumpPackageSizeOverrides,
                               skipOverrideAnalysis, traceTotalMethodSize, dumpMethodTraceOverrides,
                               dumpClassTraceOverrides, dumpPackageTraceOverrides, traceOverrideAnalysis,
                               logMode, initialStackSize, dumpStackRecords, maxStackPrintDepth,
                               maxExceptionTraceUnits, allowTracing, ignoredExceptions);
    }

    /**
     * Gives a readable dump of the values for logging; it is not a format meant to be parsed back
     * into a TC.
     */
    @Override
    public String toString() {
        // Each entry is written as "(label: value) " using the field's own name as its label, so
        // the output can be read directly against the fields. Collections print through their own
        // toString.
        StringBuilder b = new StringBuilder();
        // Entries follow their own order, starting with bC and sBC before cP, not the order of the
        // field declarations. For DEFAULT, empty strings make this print "(bC: ) ".
        b.append("(bC: ").append(this.bC).append(") ");
        b.append("(sBC: ").append(this.sBC).append(") ");
        b.append("(cP: ").append(this.cP).append(") ");
        b.append("(pP: ").append(this.pP).append(") ");
        b.append("(aP: ").append(this.aP).append(") ");
        b.append("(lAS: ").append(this.lAS).append(") ");
        b.append("(wCP: ").append(this.wCP).append(") ");
        b.append("(eM: ").append(this.eM).append(") ");
        b.append("(sMMS: ").append(this.sMMS).append(") ");
        b.append("(dSD: ").append(this.dSD).append(") ");
        b.append("(pM: ").append(this.pM).append(") ");
        b.append("(tMM: ").append(this.tMM).append(") ");
        b.append("(dIII: ").append(this.dIII).append(") ");
        b.append("(lFS: ").append(this.lFS).append(") ");
        b.append("(lDL: ").append(this.lDL).append(") ");
        b.append("(dCB: ").append(this.dCB).append(") ");
        b.append("(dCBI: ").append(this.dCBI).append(") ");
        b.append("(dL: ").append(this.dL).append(") ");
        b.append("(dRI: ").append(this.dRI).append(") ");
        b.append("(nPL: ").append(this.nPL).append(") ");
        b.append("(c3rd: ").append(this.c3rd).append(") ");
        b.append("(dCLE: ").append(this.dCLE).append(") ");
        b.append("(dbgM: ").append(this.dbgM).append(") ");
        b.append("(pIE: ").append(this.pIE).append(") ");
        b.append("(pSM: ").append(this.pSM).append(") ");
        b.append("(vI: ").append(this.vI).append(") ");
        b.append("(hL: ").append(this.hL).append(") ");
        b.append("(fFTM: ").append(this.fFTM).append(") ");
        b.append("(tSF: ").append(this.tSF).append(") ");
        b.append("(nBT: ").append(this.nBT).append(") ");
        b.append("(nUJA: ").append(this.nUJA).append(") ");
        b.append("(cMC: ").append(this.cMC).append(") ");
        b.append("(cMLL: ").append(this.cMLL).append(") ");
        b.append("(fOl: ").append(this.fOl).append(") ");
        b.append("(fIl: ").append(this.fIl).append(") ");
        b.append("(fLl: ").append(this.fLl).append(") ");
        b.append("(fFl: ").append(this.fFl).append(") ");
        b.append("(fDl: ").append(this.fDl).append(") ");
        b.append("(lfOl: ").append(this.lfOl).append(") ");
        b.append("(lfIl: ").append(this.lfIl).append(") ");
        b.append("(lfLl: ").append(this.lfLl).append(") ");
        b.append("(lfFl: ").append(this.lfFl).append(") ");
        b.append("(lfDl: ").append(this.lfDl).append(") ");
        b.append("(pCL: ").append(this.pCL).append(") ");
        b.append("(pPA: ").append(this.pPA).append(") ");
        b.append("(dCL: ").append(this.dCL).append(") ");
        b.append("(dPA: ").append(this.dPA).append(") ");
        b.append("(dFfl: ").append(this.dFfl).append(") ");
        b.append("(eF: ").append(this.eF).append(") ");
        b.append("(dLF: ").append(this.dLF).append(") ");
        b.append("(tSMMS: ").append(this.tSMMS).append(") ");
        // The stored tMNC is printed, so a configuration created with -1 shows 2147483647 here.
        b.append("(tMNC: ").append(this.tMNC).append(") ");
        b.append("(tNSMMS: ").append(this.tNSMMS).append(") ");
        // Maps and sets print through their own toString; DEFAULT's empty ones print as {} and [].
        b.append("(dMSO: ").append(this.dMSO).append(") ");
        b.append("(dCSO: ").append(this.dCSO).append(") ");
        b.append("(dPSO: ").append(this.dPSO).append(") ");
        b.append("(tTMMS: ").append(this.tTMMS).append(") ");
        b.append("(dMTO: ").append(this.dMTO).append(") ");
        b.append("(dCTO: ").append(this.dCTO).append(") ");
        b.append("(dPTO: ").append(this.dPTO).append(") ");
        b.append("(lM: ").append(this.lM).append(") ");
        b.append("(iSS: ").append(this.iSS).append(") ");
        b.append("(dSR: ").append(this.dSR).append(") ");
        b.append("(mSPD: ").append(this.mSPD).append(") ");
        b.append("(mETU: ").append(this.mETU).append(") ");
        b.append("(aT: ").append(this.aT).append(") ");
        // The last entry has no trailing space, so the result does not end in whitespace.
        b.append("(iEX: ").append(this.iEX).append(")");
        return b.toString();
    }
}
