/*
 * Mutable holder for the same options as TraceConfig, filled with code defaults, from a 17-element
 * argument array, or by TraceConfig.toBuilder, and turned into an immutable config by build.
 * Setters write fields directly, except setFastFrameTableMask, which rounds its input to a mask;
 * the enable methods can only switch a flag on. build passes the current values to the config, so
 * later setter calls do not change a config already built.
 */
package com.welbezo.bugtale.agent.exceptiontrack;

public class Builder {
    private String tracePrefix;
    private String baseName;
    private String parentPath;
    private String appPath;
    private String workingDir;
    private boolean logAllSteps;
    private boolean saveLocalFrames;
    private boolean enableMetrics;
    private boolean enableNullCheck;
    private int sampleMinMs;
    private int dumpSampleDepth;
    private long sampleCeiling;
    private boolean printMemory;
    private int tickMaxMs;
    private boolean dumpInstInfo;
    private boolean logFileSystem;
    private boolean dumpInstructions;
    private boolean dumpCodeBlocks;
    private boolean dumpCodeBlockIndex;
    private boolean dumpLocals;
    private boolean dumpRuntimeInfo;
    private boolean noPrintLocals;
    private boolean callThirdParty;
    private boolean dumpClassLoaderErrors;
    private boolean debugMode;
    private boolean printInstExceptions;
    private boolean printStackMarks;
    private boolean verboseInfo;
    private int fastFrameTableMask;
    private int traceSampleFactor;
    private boolean skipInstrumentedMethods;
    private boolean noBacktrace;

    /**
     * Only the fields set here differ from Java defaults: metrics and null check on, sampleCeiling
     * and fastFrameTableMask -1, everything else false, 0 or null.
     */
    public Builder() {
        this.enableMetrics = true;
        this.enableNullCheck = true;
        this.sampleCeiling = -1;
        this.traceSampleFactor = 0;
        this.fastFrameTableMask = -1;
    }

    /**
     * Positions read: 0 baseName, 1 parentPath, 2 appPath, 3 saveLocalFrames, 4 logAllSteps, 5
     * workingDir, 7 sampleMinMs, 8 dumpSampleDepth, 9 to 14 the dump and noPrintLocals flags, 15
     * fastFrameTableMask and 16 traceSampleFactor; args[6] is not read. A flag is true only when
     * its argument is exactly "1", so "true" or "01" give false.
     */
    public Builder(String[] args) {
        // Any other length throws before a field is set, so a caller never gets a partly filled
        // builder.
        if (args.length != 17) {
            throw new IllegalStateException("Wrong number of arguments");
        }
        this.tracePrefix = null;
        this.baseName = args[0];
        this.parentPath = args[1];
        this.appPath = args[2];
        this.saveLocalFrames = args[3].equals("1");
        this.logAllSteps = args[4].equals("1");
        this.workingDir = args[5];
        // A non-numeric value falls back to 0 instead of failing the whole parse.
        this.sampleMinMs = parseIntOr(args[7], 0);
        this.dumpSampleDepth = parseIntOr(args[8], 0);
        this.dumpInstructions = args[9].equals("1");
        this.dumpCodeBlocks = args[10].equals("1");
        this.dumpCodeBlockIndex = args[11].equals("1");
        this.dumpLocals = args[12].equals("1");
        this.dumpRuntimeInfo = args[13].equals("1");
        this.noPrintLocals = args[14].equals("1");
        this.callThirdParty = false;
        this.dumpClassLoaderErrors = false;
        this.debugMode = false;
        this.printInstExceptions = false;
        this.printStackMarks = false;
        this.printMemory = false;
        this.tickMaxMs = 0;
        this.dumpInstInfo = false;
        this.logFileSystem = false;
        this.verboseInfo = false;
        this.enableMetrics = true;
        // Unlike the no-argument constructor, this leaves the null check off.
        this.enableNullCheck = false;
        this.sampleCeiling = -1;
        // Assigned directly, not through setFastFrameTableMask, so "100" stays 100 with no
        // rounding; a non-numeric value gives -1.
        this.fastFrameTableMask = parseIntOr(args[15], -1);
        this.traceSampleFactor = parseIntOr(args[16], 0);
        this.skipInstrumentedMethods = false;
        this.noBacktrace = false;
    }

    /**
     * Only noBacktrace is copied from other, and every other field of this builder stays as it
     * was; returning this allows chaining.
     */
    public Builder mergeFrom(Builder other) {
        this.setNoBacktrace(other.noBacktrace);
        return this;
    }

    public void setTracePrefix(String tracePrefix) {
        this.tracePrefix = tracePrefix;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * There is no matching way to switch logAllSteps off again on this builder.
     */
    public void enableLogAllSteps() {
        this.logAllSteps = true;
    }

    public void setSaveLocalFrames(boolean saveLocalFrames) {
        this.saveLocalFrames = saveLocalFrames;
    }

    public void setEnableMetrics(boolean enableMetrics) {
        this.enableMetrics = enableMetrics;
    }

    public void setEnableNullCheck(boolean enableNullCheck) {
        this.enableNullCheck = enableNullCheck;
    }

    public void setSampleMinMs(int sampleMinMs) {
        this.sampleMinMs = sampleMinMs;
    }

    public void setDumpSampleDepth(int dumpSampleDepth) {
        this.dumpSampleDepth = dumpSampleDepth;
    }

    public void setSampleCeiling(long sampleCeiling) {
        this.sampleCeiling = sampleCeiling;
    }

    public void setPrintMemory(boolean printMemory) {
        this.printMemory = printMemory;
    }

    public void enablePrintMemory() {
        this.printMemory = true;
    }

    public void setTickMaxMs(int tickMaxMs) {
        this.tickMaxMs = tickMaxMs;
    }

    public void setDumpInstInfo(boolean dumpInstInfo) {
        this.dumpInstInfo = dumpInstInfo;
    }

    public void enableDumpInstInfo() {
        this.dumpInstInfo = true;
    }

    public void setLogFileSystem(boolean logFileSystem) {
        this.logFileSystem = logFileSystem;
    }

    public void enableLogFileSystem() {
        this.logFileSystem = true;
    }

    public void setDumpInstructions(boolean dumpInstructions) {
        this.dumpInstructions = dumpInstructions;
    }

    public void enableDumpInstructions() {
        this.dumpInstructions = true;
    }

    public void setDumpCodeBlocks(boolean dumpCodeBlocks) {
        this.dumpCodeBlocks = dumpCodeBlocks;
    }

    public void enableDumpCodeBlocks() {
        this.dumpCodeBlocks = true;
    }

    public void setDumpCodeBlockIndex(boolean dumpCodeBlockIndex) {
        this.dumpCodeBlockIndex = dumpCodeBlockIndex;
    }

    public void enableDumpCodeBlockIndex() {
        this.dumpCodeBlockIndex = true;
    }

    public void setDumpLocals(boolean dumpLocals) {
        this.dumpLocals = dumpLocals;
    }

    public void enableDumpLocals() {
        this.dumpLocals = true;
    }

    public void setDumpRuntimeInfo(boolean dumpRuntimeInfo) {
        this.dumpRuntimeInfo = dumpRuntimeInfo;
    }

    public void enableDumpRuntimeInfo() {
        this.dumpRuntimeInfo = true;
    }

    public void setNoPrintLocals(boolean noPrintLocals) {
        this.noPrintLocals = noPrintLocals;
    }

    public void enableNoPrintLocals() {
        this.noPrintLocals = true;
    }

    public void setCallThirdParty(boolean callThirdParty) {
        this.callThirdParty = callThirdParty;
    }

    public void enableCallThirdParty() {
        this.callThirdParty = true;
    }

    public void enableDumpClassLoaderErrors() {
        this.dumpClassLoaderErrors = true;
    }

    public void enableDebugMode() {
        this.debugMode = true;
    }

    public void enablePrintInstExceptions() {
        this.printInstExceptions = true;
    }

    public void enablePrintStackMarks() {
        this.printStackMarks = true;
    }

    public void setVerboseInfo(boolean verboseInfo) {
        this.verboseInfo = verboseInfo;
    }

    public void enableVerboseInfo() {
        this.verboseInfo = true;
    }

    /**
     * Zero or negative input is ignored and the previous mask is kept. Tracing 100: the decrement
     * gives 99, and the shifts copy its highest set bit into every lower bit, giving 127. Likewise
     * 64 gives 63, 1 gives 0, and anything above 2^30 gives Integer.MAX_VALUE, so the result never
     * overflows.
     */
    public void setFastFrameTableMask(int value) {
        if (value <= 0) {
            return;
        }
        // round up to a power of two and keep that minus one as the mask
        --value;
        // The decrement lets an exact power of two keep its size instead of doubling; without it
        // 64 would become 127.
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        this.fastFrameTableMask = value |= value >> 16;
    }

    public void setTraceSampleFactor(int traceSampleFactor) {
        this.traceSampleFactor = traceSampleFactor;
    }

    public void setSkipInstrumentedMethods(boolean skipInstrumentedMethods) {
        this.skipInstrumentedMethods = skipInstrumentedMethods;
    }

    public void enableSkipInstrumentedMethods() {
        this.skipInstrumentedMethods = true;
    }

    public void setNoBacktrace(boolean noBacktrace) {
        this.noBacktrace = noBacktrace;
    }

    /**
     * Arguments go to create in its declared order; adding an option means extending this call,
     * create, the constructor and toBuilder together.
     */
    public TraceConfig build() {
        return TraceConfig.create(this.tracePrefix, this.baseName, this.parentPath, this.appPath, this.workingDir, this.saveLocalFrames, this.logAllSteps, this.enableMetrics, this.enableNullCheck, this.sampleMinMs, this.dumpSampleDepth, this.sampleCeiling, this.printMemory, this.tickMaxMs, this.dumpInstInfo, this.logFileSystem, this.dumpInstructions, this.dumpCodeBlocks, this.dumpCodeBlockIndex, this.dumpLocals, this.dumpRuntimeInfo, this.noPrintLocals, this.callThirdParty, this.dumpClassLoaderErrors, this.debugMode, this.printInstExceptions, this.printStackMarks, this.verboseInfo, this.fastFrameTableMask, this.traceSampleFactor, this.skipInstrumentedMethods, this.noBacktrace);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both yield the fallback; "07" parses as 7.
     */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            return fallback;
        }
    }
}
