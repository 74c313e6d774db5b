/*
 * Immutable snapshot of tracing options: every field is final and set once through the private
 * constructor. Instances come only from DEFAULT or from Builder.build through the package-private
 * create. toBuilder turns a config back into a mutable Builder, so a variant can be derived and
 * rebuilt, and toString renders every option with a short label for logging.
 */
package com.welbezo.bugtale.agent.exceptiontrack;

public class TraceConfig {
    public static final int THROWABLE_UNSUPPORTED = 0;
    public static final int THROWABLE_HAS_BACKTRACE = 1;
    public static final int THROWABLE_HAS_WALKBACK = 2;

    /**
     * Built by the no-argument constructor: empty strings, all flags false, -1 for sampleMinMs,
     * dumpSampleDepth, sampleCeiling and fastFrameTableMask, and 0 for tickMaxMs and
     * traceSampleFactor. This differs from a fresh Builder, which turns enableMetrics and
     * enableNullCheck on.
     */
    public static final TraceConfig DEFAULT = new TraceConfig();

    /**
     * The empty string in DEFAULT, but null when the config comes from Builder(String[]).
     */
    public final String tracePrefix;
    public final String baseName;
    public final String parentPath;
    public final String appPath;
    public final String workingDir;
    public final boolean saveLocalFrames;
    /**
     * Builder can only switch this on, through enableLogAllSteps; Builder(String[]) reads it from
     * args[4].
     */
    public final boolean logAllSteps;
    public final boolean enableMetrics;
    public final boolean enableNullCheck;
    public final int sampleMinMs;
    public final int dumpSampleDepth;
    /**
     * -1 in DEFAULT and after either Builder constructor; only setSampleCeiling changes it.
     */
    public final long sampleCeiling;
    public final boolean printMemory;
    public final int tickMaxMs;
    public final boolean dumpInstInfo;
    public final boolean logFileSystem;
    public final boolean dumpInstructions;
    public final boolean dumpCodeBlocks;
    public final boolean dumpCodeBlockIndex;
    public final boolean dumpLocals;
    public final boolean dumpRuntimeInfo;
    public final boolean noPrintLocals;
    public final boolean callThirdParty;
    /**
     * This flag, debugMode, printInstExceptions and printStackMarks have only enable methods in
     * Builder, and Builder(String[]) always sets them false.
     */
    public final boolean dumpClassLoaderErrors;
    public final boolean debugMode;
    public final boolean printInstExceptions;
    public final boolean printStackMarks;
    public final boolean verboseInfo;
    /**
     * Stored as given; the power-of-two rounding is done in Builder.setFastFrameTableMask, and -1
     * marks it unset in DEFAULT and in a fresh Builder.
     */
    public final int fastFrameTableMask;
    public final int traceSampleFactor;
    public final boolean skipInstrumentedMethods;
    public final boolean noBacktrace;
    /**
     * Not final and not set by Builder: false, so GatedLogEmitter gates log calls through LFH.h,
     * unless set to gate them per thread through XMH.h.
     */
    public boolean useThreadGate;
    
    /**
     * The values follow the constructor's parameter order exactly, so adding or moving a field
     * means updating this list, create and Builder.build together.
     */
    private TraceConfig() {
        this("", "", "", "", "", false, false, false, false,
            -1, -1, -1, false, 0, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false,
            -1, 0, false, false);
    }

    /**
     * Parameter order is the contract shared with create and Builder.build; many neighbouring
     * parameters have the same type, so swapping two still compiles.
     */
    private TraceConfig(String tracePrefix, String baseName, String parentPath, String appPath, String workingDir,
            boolean saveLocalFrames, boolean logAllSteps, boolean enableMetrics, boolean enableNullCheck,
            int sampleMinMs, int dumpSampleDepth, long sampleCeiling, boolean printMemory, int tickMaxMs,
            boolean dumpInstInfo, boolean logFileSystem, boolean dumpInstructions, boolean dumpCodeBlocks,
            boolean dumpCodeBlockIndex, boolean dumpLocals, boolean dumpRuntimeInfo, boolean noPrintLocals,
            boolean callThirdParty, boolean dumpClassLoaderErrors, boolean debugMode, boolean printInstExceptions,
            boolean printStackMarks, boolean verboseInfo, int fastFrameTableMask, int traceSampleFactor,
            boolean skipInstrumentedMethods, boolean noBacktrace) {
        this.tracePrefix = tracePrefix;
        this.baseName = baseName;
        this.parentPath = parentPath;
        this.appPath = appPath;
        this.workingDir = workingDir;
        this.saveLocalFrames = saveLocalFrames;
        this.logAllSteps = logAllSteps;
        this.enableMetrics = enableMetrics;
        this.enableNullCheck = enableNullCheck;
        this.sampleMinMs = sampleMinMs;
        this.dumpSampleDepth = dumpSampleDepth;
        this.sampleCeiling = sampleCeiling;
        this.printMemory = printMemory;
        this.tickMaxMs = tickMaxMs;
        this.dumpInstInfo = dumpInstInfo;
        this.logFileSystem = logFileSystem;
        this.dumpInstructions = dumpInstructions;
        this.dumpCodeBlocks = dumpCodeBlocks;
        this.dumpCodeBlockIndex = dumpCodeBlockIndex;
        this.dumpLocals = dumpLocals;
        this.dumpRuntimeInfo = dumpRuntimeInfo;
        this.noPrintLocals = noPrintLocals;
        this.callThirdParty = callThirdParty;
        this.dumpClassLoaderErrors = dumpClassLoaderErrors;
        this.debugMode = debugMode;
        this.printInstExceptions = printInstExceptions;
        this.printStackMarks = printStackMarks;
        this.verboseInfo = verboseInfo;
        this.fastFrameTableMask = fastFrameTableMask;
        this.traceSampleFactor = traceSampleFactor;
        this.skipInstrumentedMethods = skipInstrumentedMethods;
        this.noBacktrace = noBacktrace;
    }

    /**
     * Every field is copied, either through its setter or, for flags that have only an enable
     * method, by calling it when true. Because a new Builder starts those flags false, the result
     * matches the plain copy.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.setTracePrefix(this.tracePrefix);
        builder.setBaseName(this.baseName);
        builder.setParentPath(this.parentPath);
        builder.setAppPath(this.appPath);
        builder.setWorkingDir(this.workingDir);
        builder.setSaveLocalFrames(this.saveLocalFrames);
        // Only an enable method exists here, so false is left at the new Builder's default of
        // false.
        if (this.logAllSteps) {
            builder.enableLogAllSteps();
        }
        builder.setEnableMetrics(this.enableMetrics);
        builder.setEnableNullCheck(this.enableNullCheck);
        builder.setSampleMinMs(this.sampleMinMs);
        builder.setDumpSampleDepth(this.dumpSampleDepth);
        builder.setSampleCeiling(this.sampleCeiling);
        builder.setPrintMemory(this.printMemory);
        builder.setTickMaxMs(this.tickMaxMs);
        builder.setDumpInstInfo(this.dumpInstInfo);
        builder.setLogFileSystem(this.logFileSystem);
        builder.setDumpInstructions(this.dumpInstructions);
        builder.setDumpCodeBlocks(this.dumpCodeBlocks);
        builder.setDumpCodeBlockIndex(this.dumpCodeBlockIndex);
        builder.setDumpLocals(this.dumpLocals);
        builder.setDumpRuntimeInfo(this.dumpRuntimeInfo);
        builder.setNoPrintLocals(this.noPrintLocals);
        builder.setCallThirdParty(this.callThirdParty);
        if (this.dumpClassLoaderErrors) {
            builder.enableDumpClassLoaderErrors();
        }
        if (this.debugMode) {
            builder.enableDebugMode();
        }
        if (this.printInstExceptions) {
            builder.enablePrintInstExceptions();
        }
        if (this.printStackMarks) {
            builder.enablePrintStackMarks();
        }
        builder.setVerboseInfo(this.verboseInfo);
        // The mask goes through the rounding setter again: 127 becomes 126, which rounds back to
        // 127, and -1 is ignored so the Builder's own -1 stays. A mask of 0 is also ignored, so it
        // comes back as -1.
        builder.setFastFrameTableMask(this.fastFrameTableMask);
        builder.setTraceSampleFactor(this.traceSampleFactor);
        builder.setSkipInstrumentedMethods(this.skipInstrumentedMethods);
        builder.setNoBacktrace(this.noBacktrace);
        return builder;
    }

    /**
     * Package-private, so outside the package a TraceConfig can only come from DEFAULT or a
     * Builder; it forwards every argument unchanged.
     */
    static TraceConfig create(String tracePrefix, String baseName, String parentPath, String appPath, String workingDir, 
            boolean saveLocalFrames, boolean logAllSteps, boolean enableMetrics, boolean enableNullCheck,
            int sampleMinMs, int dumpSampleDepth, long sampleCeiling, boolean printMemory, int tickMaxMs,
            boolean dumpInstInfo, boolean logFileSystem, boolean dumpInstructions, boolean dumpCodeBlocks,
            boolean dumpCodeBlockIndex, boolean dumpLocals, boolean dumpRuntimeInfo, boolean noPrintLocals,
            boolean callThirdParty, boolean dumpClassLoaderErrors, boolean debugMode, boolean printInstExceptions,
            boolean printStackMarks, boolean verboseInfo, int fastFrameTableMask, int traceSampleFactor,
            boolean skipInstrumentedMethods, boolean noBacktrace) {
        return new TraceConfig(tracePrefix, baseName, parentPath, appPath, workingDir, saveLocalFrames, logAllSteps, 
            enableMetrics, enableNullCheck, sampleMinMs, dumpSampleDepth, sampleCeiling, printMemory, tickMaxMs,
            dumpInstInfo, logFileSystem, dumpInstructions, dumpCodeBlocks, dumpCodeBlockIndex, dumpLocals,
            dumpRuntimeInfo, noPrintLocals, callThirdParty, dumpClassLoaderErrors, debugMode, printInstExceptions,
            printStackMarks, verboseInfo, fastFrameTableMask, traceSampleFactor, skipInstrumentedMethods, noBacktrace);
    }

    /**
     * Each value appears as "(label: value)" separated by spaces, and null strings print as
     * "null". The labels are fixed abbreviations and follow their own order, not the field order
     * (baseName comes before tracePrefix); saveLocalFrames is not included.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("(bC: ").append(this.baseName).append(") ")
            .append("(cP: ").append(this.tracePrefix).append(") ")
            .append("(pP: ").append(this.parentPath).append(") ")
            .append("(aP: ").append(this.appPath).append(") ")
            .append("(lAS: ").append(this.logAllSteps).append(") ")
            .append("(wCP: ").append(this.workingDir).append(") ")
            .append("(eM: ").append(this.enableMetrics).append(") ")
            .append("(eNC: ").append(this.enableNullCheck).append(") ")
            .append("(sMMS: ").append(this.sampleMinMs).append(") ")
            .append("(dSD: ").append(this.dumpSampleDepth).append(") ")
            .append("(sC: ").append(this.sampleCeiling).append(") ")
            .append("(pM: ").append(this.printMemory).append(") ")
            .append("(tMM: ").append(this.tickMaxMs).append(") ")
            .append("(dIII: ").append(this.dumpInstInfo).append(") ")
            .append("(lFS: ").append(this.logFileSystem).append(") ")
            .append("(dCB: ").append(this.dumpCodeBlocks).append(") ")
            .append("(dCBI: ").append(this.dumpCodeBlockIndex).append(") ")
            .append("(dL: ").append(this.dumpLocals).append(") ")
            .append("(dRI: ").append(this.dumpRuntimeInfo).append(") ")
            .append("(dI: ").append(this.dumpInstructions).append(") ")
            .append("(nPL: ").append(this.noPrintLocals).append(") ")
            .append("(c3rd: ").append(this.callThirdParty).append(") ")
            .append("(dCLE: ").append(this.dumpClassLoaderErrors).append(") ")
            .append("(dbgM: ").append(this.debugMode).append(") ")
            .append("(pIE: ").append(this.printInstExceptions).append(") ")
            .append("(pSM: ").append(this.printStackMarks).append(") ")
            .append("(vI: ").append(this.verboseInfo).append(") ")
            .append("(fFTM: ").append(this.fastFrameTableMask).append(") ")
            .append("(tSF: ").append(this.traceSampleFactor).append(") ")
            .append("(sISM: ").append(this.skipInstrumentedMethods).append(") ")
            .append("(nBT: ").append(this.noBacktrace).append(")")
            .toString();
    }
}
