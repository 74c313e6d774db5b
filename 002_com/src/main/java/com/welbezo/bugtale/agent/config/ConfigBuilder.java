/*
 * Collects agent settings through setters and text parsers, then passes every collected value to
 * TC.create in build. Plain setters store values as given. The Set and Map setters replace a whole
 * collection. The String setters and setPrioritizedInfo parse text and add its entries to whatever
 * collection the field holds at that moment. Each drop-override setter recomputes the matching
 * active flag right after changing its collection. The only input checks are the non-positive
 * guard in setFastFlushThreshold and the bracket-count check in the prioritized parser, and build
 * reads the fields as they stand when it is called.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.config.tvm.TC;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigBuilder {
    private String classPrefix;
    private String baseClass;
    private String superBaseClass;
    private String packagePrefix;
    private String agentPackage;
    private String wrapperClassPath;
    private boolean listenAllStacks;
    private boolean skipLoggingFrames;
    /**
     * Starts true, so metrics stay on unless setEnableMetrics(false) is called; every other
     * boolean field starts false.
     */
    private boolean enableMetrics = true;

    private int sampleMaxSize;
    private int dumpSnapshotDelay;
    private boolean profileMode;
    private int traceMaxMemory;
    private boolean dumpIgnoredInstrumentation;
    private boolean logFailedStacks;

    private boolean logDebugLevel;
    private boolean disableCallbacks;
    private boolean disableCallbackInstrumentation;
    private boolean debugLogging;
    private boolean disableRuntimeInstrumentation;
    private boolean noPrintLog;
    private boolean thirdPartyCalls;
    private boolean disableClassLoaderEvents;
    private boolean debugMode;
    private boolean printInitEvents;
    private boolean printStateMachine;
    private boolean verboseInit;
    private boolean hideLogs;

    /**
     * -1 means no threshold was set. setFastFlushThreshold only ever stores a non-negative
     * all-ones mask such as 0, 63 or 127, so a negative value here always means unset.
     */
    private int fastFlushThreshold = -1;
    private int traceSampleFactor = 0;
    private boolean noBytecodeTransform;
    private boolean noUnsafeAccess;

    private int classMatchCount;
    private int classMatchLimit;

    /**
     * Strict and light filter levels have no range check and reach TC as 0 when never set.
     */
    private int filterOuterLevel, filterInnerLevel, filterLeafLevel, filterFrameLevel, filterDeepLevel;
    private int lightFilterOuter, lightFilterInner, lightFilterLeaf, lightFilterFrame, lightFilterDeep;

    /**
     * These four sets start empty and are the targets setPrioritizedInfo fills, in declaration
     * order; replacing one through its Set setter afterwards discards anything parsed into the old
     * set.
     */
    private Set prioritizedClasses = new HashSet();
    private Set prioritizedPackages = new HashSet();
    private Set deprioritizedClasses = new HashSet();
    private Set deprioritizedPackages = new HashSet();

    private boolean dropFinalFrames;
    private boolean enableFiltering;
    private boolean dropLoggingFrames;
    private int threadSampleMaxSize;
    private int threadMinCount;
    private int threadNonSampleMaxSize;

    /**
     * When filled by parseMapEntries, each key maps to a HashSet of the comma-separated strings
     * from its brackets.
     */
    private Map dropMethodSignatureOverrides = new HashMap();
    private Set dropClassSetOverrides = new HashSet();
    private Set dropPackageSetOverrides = new HashSet();
    /**
     * True only when all three drop overrides above are empty, as computed by
     * updateSkipOverridesActive after each of their setters; a caller changing a passed-in
     * collection later does not update it.
     */
    private boolean skipOverridesActive;

    private int threadTotalMaxSize;

    private Map dropMethodTraceOverrides = new HashMap();
    private Set dropClassTraceOverrides = new HashSet();
    private Set dropPackageTraceOverrides = new HashSet();
    /**
     * Holds the same kind of all-empty result as skipOverridesActive, but for the three trace
     * overrides, via updateTraceOverridesActive.
     */
    private boolean traceOverridesActive;
    private boolean logMode;
    private int initialSampleSize;
    private boolean dropStackRecords;

    private int maxSpanDepth;
    private int maxEventsTotal;

    private boolean alwaysTrace;

    /**
     * Filled by setIgnoredInfo from a comma list, or replaced whole by setIgnoredExceptions.
     */
    private Set ignoredExceptions = new HashSet();

    public ConfigBuilder() {
    }

    /**
     * Takes only noBytecodeTransform from other; every other field of this builder keeps its own
     * value. Returns this so calls can be chained.
     */
    public ConfigBuilder mergeFrom(ConfigBuilder other) {
        setNoBytecodeTransform(other.noBytecodeTransform);
        return this;
    }

    public void setClassPrefix(String classPrefix) {
        this.classPrefix = classPrefix;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public void setSuperBaseClass(String superBaseClass) {
        this.superBaseClass = superBaseClass;
    }

    public void setPackagePrefix(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    public void setAgentPackage(String agentPackage) {
        this.agentPackage = agentPackage;
    }

    public void setWrapperClassPath(String wrapperClassPath) {
        this.wrapperClassPath = wrapperClassPath;
    }

    /**
     * No setter clears this flag, so once enabled it stays true for this builder.
     */
    public void enableListenAllStacks() {
        this.listenAllStacks = true;
    }

    public void setSkipLoggingFrames(boolean skipLoggingFrames) {
        this.skipLoggingFrames = skipLoggingFrames;
    }

    public void setEnableMetrics(boolean enableMetrics) {
        this.enableMetrics = enableMetrics;
    }

    public void setSampleMaxSize(int sampleMaxSize) {
        this.sampleMaxSize = sampleMaxSize;
    }

    public void setDumpSnapshotDelay(int dumpSnapshotDelay) {
        this.dumpSnapshotDelay = dumpSnapshotDelay;
    }

    public void setProfileMode(boolean profileMode) {
        this.profileMode = profileMode;
    }

    /**
     * Same effect as setProfileMode(true); the other enable methods that have a setter counterpart
     * follow the same pattern.
     */
    public void enableProfileMode() {
        this.profileMode = true;
    }

    public void setTraceMaxMemory(int traceMaxMemory) {
        this.traceMaxMemory = traceMaxMemory;
    }

    public void setDumpIgnoredInstrumentation(boolean dumpIgnoredInstrumentation) {
        this.dumpIgnoredInstrumentation = dumpIgnoredInstrumentation;
    }

    public void enableDumpIgnoredInstrumentation() {
        this.dumpIgnoredInstrumentation = true;
    }

    public void setLogFailedStacks(boolean logFailedStacks) {
        this.logFailedStacks = logFailedStacks;
    }

    public void enableLogFailedStacks() {
        this.logFailedStacks = true;
    }

    public void setLogDebugLevel(boolean logDebugLevel) {
        this.logDebugLevel = logDebugLevel;
    }

    public void enableLogDebugLevel() {
        this.logDebugLevel = true;
    }

    public void setDisableCallbacks(boolean disableCallbacks) {
        this.disableCallbacks = disableCallbacks;
    }

    public void enableDisableCallbacks() {
        this.disableCallbacks = true;
    }

    public void setDisableCallbackInstrumentation(boolean disableCallbackInstrumentation) {
        this.disableCallbackInstrumentation = disableCallbackInstrumentation;
    }

    public void enableDisableCallbackInstrumentation() {
        this.disableCallbackInstrumentation = true;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void enableDebugLogging() {
        this.debugLogging = true;
    }

    public void setDisableRuntimeInstrumentation(boolean disableRuntimeInstrumentation) {
        this.disableRuntimeInstrumentation = disableRuntimeInstrumentation;
    }

    public void enableDisableRuntimeInstrumentation() {
        this.disableRuntimeInstrumentation = true;
    }

    public void setNoPrintLog(boolean noPrintLog) {
        this.noPrintLog = noPrintLog;
    }

    public void enableNoPrintLog() {
        this.noPrintLog = true;
    }

    public void setThirdPartyCalls(boolean thirdPartyCalls) {
        this.thirdPartyCalls = thirdPartyCalls;
    }

    public void enableThirdPartyCalls() {
        this.thirdPartyCalls = true;
    }

    /**
     * Like enableListenAllStacks, enableDebugMode, enablePrintInitEvents and
     * enablePrintStateMachine, this flag has no setter and cannot be turned off again.
     */
    public void enableDisableClassLoaderEvents() {
        this.disableClassLoaderEvents = true;
    }

    public void enableDebugMode() {
        this.debugMode = true;
    }

    public void enablePrintInitEvents() {
        this.printInitEvents = true;
    }

    public void enablePrintStateMachine() {
        this.printStateMachine = true;
    }

    public void setVerboseInit(boolean verboseInit) {
        this.verboseInit = verboseInit;
    }

    public void enableVerboseInit() {
        this.verboseInit = true;
    }

    public void setHideLogs(boolean hideLogs) {
        this.hideLogs = hideLogs;
    }

    public void enableHideLogs() {
        this.hideLogs = true;
    }

    /**
     * Rounds the input up to a power of two and stores one less than it, an all-ones bit mask. For
     * example, 100 becomes 127, 64 becomes 63 and 1 becomes 0. Zero or negative input is ignored,
     * and the earlier value, -1 by default, stays.
     */
    public void setFastFlushThreshold(int number) {
        if (number <= 0) {
            return;
        }
        // Subtracting one first keeps an exact power of two at itself minus one instead of moving
        // it to the next power.
        int threshold = number - 1;
        // The five shifts by 1, 2, 4, 8 and 16 cover all 32 bits, so every bit below the highest
        // set bit ends up set.
        threshold |= threshold >> 1;
        threshold |= threshold >> 2;
        threshold |= threshold >> 4;
        threshold |= threshold >> 8;
        threshold |= threshold >> 16;
        this.fastFlushThreshold = threshold;
    }

    public void setTraceSampleFactor(int traceSampleFactor) {
        this.traceSampleFactor = traceSampleFactor;
    }

    public void setNoBytecodeTransform(boolean noBytecodeTransform) {
        this.noBytecodeTransform = noBytecodeTransform;
    }

    public void setNoUnsafeAccess(boolean noUnsafeAccess) {
        this.noUnsafeAccess = noUnsafeAccess;
    }

    public void setClassMatchCount(int classMatchCount) {
        this.classMatchCount = classMatchCount;
    }

    public void setClassMatchLimit(int classMatchLimit) {
        this.classMatchLimit = classMatchLimit;
    }

    public void setFilterOuterLevel(int filterOuterLevel) {
        this.filterOuterLevel = filterOuterLevel;
    }

    public void setFilterInnerLevel(int filterInnerLevel) {
        this.filterInnerLevel = filterInnerLevel;
    }

    public void setFilterLeafLevel(int filterLeafLevel) {
        this.filterLeafLevel = filterLeafLevel;
    }

    public void setFilterFrameLevel(int filterFrameLevel) {
        this.filterFrameLevel = filterFrameLevel;
    }

    public void setFilterDeepLevel(int filterDeepLevel) {
        this.filterDeepLevel = filterDeepLevel;
    }

    public void setLightFilterOuter(int lightFilterOuter) {
        this.lightFilterOuter = lightFilterOuter;
    }

    public void setLightFilterInner(int lightFilterInner) {
        this.lightFilterInner = lightFilterInner;
    }

    public void setLightFilterLeaf(int lightFilterLeaf) {
        this.lightFilterLeaf = lightFilterLeaf;
    }

    public void setLightFilterFrame(int lightFilterFrame) {
        this.lightFilterFrame = lightFilterFrame;
    }

    public void setLightFilterDeep(int lightFilterDeep) {
        this.lightFilterDeep = lightFilterDeep;
    }

    /**
     * Replaces the set object itself, which then becomes the target of later setPrioritizedInfo
     * calls.
     */
    public void setPrioritizedClasses(Set prioritizedClasses) {
        this.prioritizedClasses = prioritizedClasses;
    }

    public void setPrioritizedPackages(Set prioritizedPackages) {
        this.prioritizedPackages = prioritizedPackages;
    }

    public void setDeprioritizedClasses(Set deprioritizedClasses) {
        this.deprioritizedClasses = deprioritizedClasses;
    }

    public void setDeprioritizedPackages(Set deprioritizedPackages) {
        this.deprioritizedPackages = deprioritizedPackages;
    }

    /**
     * Parses info into the four prioritization sets in a fixed order: prioritized classes,
     * prioritized packages, deprioritized classes, then deprioritized packages. Entries are added
     * to what the sets already hold. On malformed input, all four sets are cleared, including
     * entries from earlier calls.
     */
    public void setPrioritizedInfo(String info) {
        ArrayList list = new ArrayList();
        list.add(prioritizedClasses);
        list.add(prioritizedPackages);
        list.add(deprioritizedClasses);
        list.add(deprioritizedPackages);
        parsePrioritizedEntries(info, list);
    }

    public void setDropFinalFrames(boolean dropFinalFrames) {
        this.dropFinalFrames = dropFinalFrames;
    }

    public void enableDropFinalFrames() {
        this.dropFinalFrames = true;
    }

    public void setEnableFiltering(boolean enableFiltering) {
        this.enableFiltering = enableFiltering;
    }

    public void enableEnableFiltering() {
        this.enableFiltering = true;
    }

    public void setDropLoggingFrames(boolean dropLoggingFrames) {
        this.dropLoggingFrames = dropLoggingFrames;
    }

    public void enableDropLoggingFrames() {
        this.dropLoggingFrames = true;
    }

    public void setThreadSampleMaxSize(int threadSampleMaxSize) {
        this.threadSampleMaxSize = threadSampleMaxSize;
    }

    public void setThreadMinCount(int threadMinCount) {
        this.threadMinCount = threadMinCount;
    }

    public void setThreadNonSampleMaxSize(int threadNonSampleMaxSize) {
        this.threadNonSampleMaxSize = threadNonSampleMaxSize;
    }

    public void setDropMethodSignatureOverrides(Map dropMethodSignatureOverrides) {
        this.dropMethodSignatureOverrides = dropMethodSignatureOverrides;
        updateSkipOverridesActive();
    }

    /**
     * Unlike the Map overload, which swaps the whole map, this parses into the current map, so
     * entries pile up across calls and a repeated key gets its value set replaced.
     */
    public void setDropMethodSignatureOverrides(String value) {
        parseMapEntries(value, this.dropMethodSignatureOverrides);
        updateSkipOverridesActive();
    }

    public void setDropClassSetOverrides(Set dropClassSetOverrides) {
        this.dropClassSetOverrides = dropClassSetOverrides;
        updateSkipOverridesActive();
    }

    /**
     * Adds parsed names to the current set instead of replacing it; the other String override
     * setters behave the same way.
     */
    public void setDropClassSetOverrides(String value) {
        parseSetEntries(value, this.dropClassSetOverrides);
        updateSkipOverridesActive();
    }

    public void setDropPackageSetOverrides(Set dropPackageSetOverrides) {
        this.dropPackageSetOverrides = dropPackageSetOverrides;
        updateSkipOverridesActive();
    }

    public void setDropPackageSetOverrides(String value) {
        parseSetEntries(value, this.dropPackageSetOverrides);
        updateSkipOverridesActive();
    }

    /**
     * Yields true only when the method, class and package drop overrides are all empty; a single
     * class entry makes it false.
     */
    public void updateSkipOverridesActive() {
        this.skipOverridesActive = (this.dropMethodSignatureOverrides.isEmpty() && this.dropClassSetOverrides.isEmpty() && this.dropPackageSetOverrides.isEmpty());
    }

    public void setThreadTotalMaxSize(int threadTotalMaxSize) {
        this.threadTotalMaxSize = threadTotalMaxSize;
    }

    public void setDropMethodTraceOverrides(Map dropMethodTraceOverrides) {
        this.dropMethodTraceOverrides = dropMethodTraceOverrides;
        updateTraceOverridesActive();
    }

    public void setDropMethodTraceOverrides(String value) {
        parseMapEntries(value, this.dropMethodTraceOverrides);
        updateTraceOverridesActive();
    }

    public void setDropClassTraceOverrides(Set dropClassTraceOverrides) {
        this.dropClassTraceOverrides = dropClassTraceOverrides;
        updateTraceOverridesActive();
    }

    public void setDropClassTraceOverrides(String value) {
        parseSetEntries(value, this.dropClassTraceOverrides);
        updateTraceOverridesActive();
    }

    public void setDropPackageTraceOverrides(Set dropPackageTraceOverrides) {
        this.dropPackageTraceOverrides = dropPackageTraceOverrides;
        updateTraceOverridesActive();
    }

    public void setDropPackageTraceOverrides(String value) {
        parseSetEntries(value, this.dropPackageTraceOverrides);
        updateTraceOverridesActive();
    }

    /**
     * Yields true only when the method, class and package trace overrides are all empty; any one
     * entry in any of them makes it false.
     */
    public void updateTraceOverridesActive() {
        this.traceOverridesActive = (this.dropMethodTraceOverrides.isEmpty() && this.dropClassTraceOverrides.isEmpty() && this.dropPackageTraceOverrides.isEmpty());
    }

    public void enableLogMode() {
        this.logMode = true;
    }

    public void setLogMode(boolean logMode) {
        this.logMode = logMode;
    }

    public void setInitialSampleSize(int initialSampleSize) {
        this.initialSampleSize = initialSampleSize;
    }

    public void setDropStackRecords(boolean dropStackRecords) {
        this.dropStackRecords = dropStackRecords;
    }

    public void setMaxSpanDepth(int maxSpanDepth) {
        this.maxSpanDepth = maxSpanDepth;
    }

    public void setMaxEventsTotal(int maxEventsTotal) {
        this.maxEventsTotal = maxEventsTotal;
    }

    public void setAlwaysTrace(boolean alwaysTrace) {
        this.alwaysTrace = alwaysTrace;
    }

    public void setIgnoredExceptions(Set ignoredExceptions) {
        this.ignoredExceptions = ignoredExceptions;
    }

    /**
     * Adds comma-separated names to the current ignoredExceptions set; null or empty input leaves
     * the set unchanged.
     */
    public void setIgnoredInfo(String value) {
        parseSetEntries(value, this.ignoredExceptions);
    }

    /**
     * Passes every field positionally to TC.create. The argument order here, not the field
     * declaration order, must match TC.create's parameters; for example, skipLoggingFrames comes
     * before listenAllStacks. The builder stays usable and can be changed and built again
     * afterwards.
     */
    public TC build() {
        return TC.create(this.classPrefix, this.baseClass, this.superBaseClass, this.packagePrefix, this.agentPackage, this.wrapperClassPath, this.skipLoggingFrames, this.listenAllStacks, this.enableMetrics, this.sampleMaxSize, this.dumpSnapshotDelay, this.profileMode, this.traceMaxMemory, this.dumpIgnoredInstrumentation, this.logFailedStacks, this.logDebugLevel, this.disableCallbacks, this.disableCallbackInstrumentation, this.debugLogging, this.disableRuntimeInstrumentation, this.noPrintLog, this.thirdPartyCalls, this.disableClassLoaderEvents, this.debugMode, this.printInitEvents, this.printStateMachine, this.verboseInit, this.hideLogs, this.fastFlushThreshold, this.traceSampleFactor, this.noBytecodeTransform, this.noUnsafeAccess, this.classMatchCount, this.classMatchLimit, this.filterOuterLevel, this.filterInnerLevel, this.filterLeafLevel, this.filterFrameLevel, this.filterDeepLevel, this.lightFilterOuter, this.lightFilterInner, this.lightFilterLeaf, this.lightFilterFrame, this.lightFilterDeep, this.prioritizedClasses, this.prioritizedPackages, this.deprioritizedClasses, this.deprioritizedPackages, this.dropFinalFrames, this.enableFiltering, this.dropLoggingFrames, this.threadSampleMaxSize, this.threadMinCount, this.threadNonSampleMaxSize, this.dropMethodSignatureOverrides, this.dropClassSetOverrides, this.dropPackageSetOverrides, this.skipOverridesActive, this.threadTotalMaxSize, this.dropMethodTraceOverrides, this.dropClassTraceOverrides, this.dropPackageTraceOverrides, this.traceOverridesActive, this.logMode, this.initialSampleSize, this.dropStackRecords, this.maxSpanDepth, this.maxEventsTotal, this.alwaysTrace, this.ignoredExceptions);
    }

    /**
     * Logs the bad input and empties every set in the list, so a partly parsed value leaves no
     * entries behind instead of a subset.
     */
    private static void disablePrioritizedFeature(ArrayList list, String info) {
        LoggerUtil.error("Error in parsing PrioritizedInfo: " + info);
        LoggerUtil.error("Prioritized entry points feature will be disabled.");
        // The raw list is cast to ArrayList<Set>, which holds because setPrioritizedInfo puts only
        // the four Set fields in it.
        for (Set set : (ArrayList<Set>) list) {
            set.clear();
        }
    }

    // Each bracketed group "[a:b:c]" fills the next set of the list, in order
    private static void parsePrioritizedEntries(String info, ArrayList list) {
        String open = "[";
        String close = "]";
        String separator = ":";
        // openIndex and closeIndex mark the current group; each later search starts just past the
        // previous bracket, so groups are read left to right.
        int openIndex = info.indexOf(open);
        int closeIndex = info.indexOf(close);
        // One bracketed group is consumed per set; for four sets, "[A:B][p.q][][C]" gives {A,B},
        // {p.q}, {} and {C}.
        for (int i = 0; i < list.size(); i++) {
            // Running out of brackets before every set is filled means too few groups, and
            // everything is cleared.
            if (openIndex < 0 || closeIndex < 0) {
                disablePrioritizedFeature(list, info);
                return;
            }
            // split with limit 0 drops trailing empty pieces, and the loop below drops any
            // remaining empty piece, so "[:A::B:]" yields just A and B.
            String[] parts = info.substring(openIndex + 1, closeIndex).split(separator, 0);
            ArrayList entries = new ArrayList();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    entries.add(part);
                }
            }
            ((Set) list.get(i)).addAll(entries);
            openIndex = info.indexOf(open, openIndex + 1);
            closeIndex = info.indexOf(close, closeIndex + 1);
        }
        // A bracket found after the last set means there are more groups than sets; this is also
        // treated as malformed, so five groups for four sets clears all of them.
        if (openIndex >= 0 || closeIndex >= 0) {
            disablePrioritizedFeature(list, info);
        }
    }

    /**
     * Splits on commas and adds each piece without trimming, so "a, b" stores "a" and " b". Null
     * or empty input changes nothing, and neither does input made only of commas, for which split
     * returns no pieces.
     */
    private static void parseSetEntries(String value, Set set) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String[] parts = value.split(",");
        if (parts.length == 0) {
            return;
        }
        for (String part : parts) {
            set.add(part);
        }
    }

    // Entries have the form "key[a,b,c]", separated by commas
    private static void parseMapEntries(String value, Map map) {
        // Splitting on "]" turns "k1[a,b],k2[c]" into "k1[a,b" and ",k2[c". Each piece is then
        // split on "[" into a key and a value list, and the comma before later keys is stripped,
        // giving {k1={a,b}, k2={c}}.
        if (value == null || value.isEmpty()) {
            return;
        }
        String[] entries = value.split("]");
        if (entries.length == 0) {
            return;
        }
        for (String entry : entries) {
            String[] split = entry.split("\\[");
            String key = split[0];
            String values = split.length >= 2 ? split[1] : "";
            // Pieces with no "[", an empty key or an empty value list, such as "k[]", are skipped
            // without error.
            if (split.length >= 2 && key.length() != 0 && values.length() != 0) {
                // Removes every comma in the key, not just the leading separator.
                String cleanKey = key.replace(",", "");
                HashSet valueSet = new HashSet();
                parseSetEntries(values, valueSet);
                // put replaces any earlier value set for the same key.
                map.put(cleanKey, valueSet);
            }
        }
    }
}
