package com.welbezo.bugtale.agent.config.tvm;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.FFLOrigin;
import com.welbezo.bugtale.agent.config.TinyKeyManager;
import com.welbezo.bugtale.agent.config.TU;
import com.welbezo.bugtale.agent.config.AllocationThrottle;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.ProbeCodegen;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HS {
    /**
     * hit types
     */
    public static final int EXCEPTION_HIT_TYPE = 0;
    public static final int XMEN_HIT_TYPE = 1;
    /**
     * hash seeds
     */
    private static final long[] seeds = {6548565844506389955L, 7625306584461865065L};
    /**
     * in throttle-only mode, one of every this many hits is reported
     */
    public static final int HIT_THROTTLER_COUNT = 10;
    public static int HIT_COUNTER = 0;
    /**
     * the method name used to lookup dynamically
     */
    public static final String AH_METHOD_NAME = "aH";
    public static final String AH_METHOD_DESC = "(Ljava/lang/Thread;IJLjava/lang/Throwable;)Z";

    /**
     * <pre>
     * gT is the global hash stats table, each entry contains:
     * hash = gT[i]
     * hit marker = gT[i + 1]
     * </pre>
     */
    public static final int ENTRY_SIZE = 2;
    private static final HashSet EMPTY_SET = new HashSet();
    private static int bucketCount;
    private static int associativity;
    private static int TABLE_SIZE;
    public static long[] gT;
    private static long[] spareBuffer;
    private static final HashMap hashTimestamps = new HashMap();
    private static final HashMap hashCounts = new HashMap();
    private static long[] resultBuffer;
    private static final TakipiAgentLogger logger = new TakipiAgentLogger();

    public static void init() {
        int[] bucketCounts = {4096, 8192, 16384, 32768};
        int[] associativities = {4, 4, 8, 8};
        int tableSizeMode;
        if ((tableSizeMode = TT.c.tMM) < 0 || tableSizeMode >= 4) {
            tableSizeMode = 0;
        }
        bucketCount = bucketCounts[tableSizeMode];
        associativity = associativities[tableSizeMode];
        TABLE_SIZE = bucketCount * associativity << 1;
        spareBuffer = new long[1024];
        gT = new long[TABLE_SIZE];
        int resultSize = (int) (TABLE_SIZE * 1.5) + 1;
        if (resultSize % 2 == 0) resultSize += 1;
        resultBuffer = new long[resultSize];


        TinyKeyManager.init(TABLE_SIZE);
        AllocationThrottle.init(TABLE_SIZE);
    }

    public static int gTS() {
        return TABLE_SIZE;
    }

    public static boolean aH(Thread thread, int hitType, long hitDescriptor, Throwable throwable) {
        updateExceptionFlag(thread, throwable);

        boolean ignoreHit = thread.pST$ > 0 && thread.pST$ > TU.t;
        if (TT.c.dL) {
            thread.hk$ = 0;
            if (HIT_COUNTER++ % HIT_THROTTLER_COUNT != 0 || ignoreHit) {
                return false;
            }
            return true;
        }
        if (thread.f$ == null || thread.iFC$ > 0 || TT.tvmOperations.isHitless(thread.f$)) {
            thread.hk$ = 0;
            thread.hi$ = -1;
            return false;
        }
        if (TT.c.nBT) {
            if (Thread.currentThread().lFFLCT$ == 0) {
                Thread.currentThread().lFFLCT$ = TU.t;
            }
            // fix the frames list at most once every 30 seconds
            long now = TU.t;
            long frameFixDuration = now - Thread.currentThread().lFFLCT$;
            if (thread.hCS$ && frameFixDuration > 30000) {
                Thread.currentThread().lFFLCT$ = now;
                TT.tvmOperations.fixFramesList(FFLOrigin.HS.ordinal(), thread);
                thread.hCS$ = false;
                thread.cSR$ = 0;
            }
            return false;
        }
        if (thread.hCS$) {
            TT.tvmOperations.fixFramesList(FFLOrigin.HS.ordinal(), thread);
            thread.hCS$ = false;
            thread.cSR$ = 0;
            if (thread.f$ == null) {
                thread.hk$ = 0;
                thread.hi$ = -1;
                return false;
            }
        }

        thread.sh$ = hashStackOf(thread);
        long stackHash = thread.sh$;
        if (stackHash == 0) stackHash = TT.tvmOperations.getHashStackFromFrame(thread);
        boolean needNativeHandling = recordHit(thread, hitType, computeHitKey(thread, stackHash, hitType, hitDescriptor), throwable, ignoreHit);
        if (needNativeHandling && !ignoreHit) return true;
        return false;
    }

    /**
     * Warning: this method is only useful for non-native-frames configs, it returns false when native frames are on.
     */
    public static boolean aHL(Thread thread, int hitType, long hitDescriptor, Throwable throwable) {
        updateExceptionFlag(thread, throwable);
        if (TT.c.nBT) return false;
        boolean ignoreHit = thread.pST$ > 0 && thread.pST$ > TU.t;
        if (TT.c.dL) {
            thread.hk$ = 0;
            if (HIT_COUNTER++ % HIT_THROTTLER_COUNT != 0 || ignoreHit) {
                return false;
            }
            return true;
        }
        if (thread.iSP$ == 0) {
            thread.hk$ = 0;
            thread.hi$ = -1;
            return false;
        }
        thread.sh$ = frameStackHash(thread);
        long stackHash = thread.sh$;
        if (stackHash == 0)
            stackHash = (((long) thread.iS$[thread.iSP$ - 1]) << 32) | (long) (thread.iS$[thread.iSP$ - 2]);
        boolean needNativeHandling = recordHit(thread, hitType, computeHitKey(thread, stackHash, hitType, hitDescriptor), throwable, ignoreHit);
        if (needNativeHandling && !ignoreHit) return true;
        return false;
    }

    private static void updateExceptionFlag(Thread thread, Throwable throwable) {
        if (!TT.c.hL && !thread.hCS$ && throwable != null) {
            int stackDepth = stackDepthOf(throwable);
            // the tracked frames outnumber the throwable's stack frames, so the frames list needs fixing
            int actualFrameCount = thread.fLen$ + (thread.cIL$ ? 1 : 0);
            if (actualFrameCount > stackDepth) {
                thread.hCS$ = true;
                thread.cSR$ = 4;
            }
        }
    }

    public static int cHI(long hash) {
        // index represents the first item of the long pair
        return (((int) hash) & (bucketCount - 1)) * associativity << 1;
    }

    private static boolean recordHit(Thread t, int hitType, long hash, Throwable throwable, boolean skip) {
        // set the hit key and a wait mark before we search for the hash,
        // the collector thread waits on the mark while the hit is being recorded
        t.hk$ = hash;
        t.hCT$wI$ = ++t.hCT$gWI$;
        long[] hitCounters = skip ? t.sHS$ : t.hCT$;
        // allocate the stats array on first use
        if (hitCounters == null) {
            hitCounters = new long[1024];
            if (skip) t.sHS$ = hitCounters;
            else t.hCT$ = hitCounters;
        }

        Throwable next = null;

        if (throwable != null) next = throwable.getCause();


        long now = TU.t;
        boolean forceNative =
                (hitType == EXCEPTION_HIT_TYPE) && ((throwable != null && throwable.hn$ && withinThrottleLimit(throwable, now)) ||
                        (next != null && next.hn$ && withinThrottleLimit(next, now)));


        // associative search over the bucket
        int index = cHI(hash);
        for (int i = 0; i < associativity; i++, index += 2) {
            long assocKey = gT[index];
            if (assocKey == 0 || assocKey == hash) {
                AddHashResult result = addHashToBuckets(hitCounters, hash);
                // we successfully handled the hash
                // after the add, the hash is stored in the entry
                if (result != AddHashResult.WAS_NOT_HANDLED) {
                    // store the index for the hit thread so other threads may see that we have something to do
                    t.hi$ = index / 2;
                    // clear the wait mark so the collector thread does not wait on this thread
                    t.hCT$wI$ = 0;
                    if (forceNative) {
                        TakipiAgentLogger.diagLog("HS: hash: " + hash + ", hash index: " + index + ", force native processing is " + true + "!");
                        return true;
                    }
                    if (assocKey == 0 || shouldSkipHit(hitType, t, throwable))
                        return TinyKeyManager.tinyKeysMap.containsKey(hash) ? false : true; // go native unless a tiny key exists for the hash
                    boolean result2 = gT[index + 1] == 0;
                    if (result2)
                        TakipiAgentLogger.diagLog("HS: hash: " + hash + ", hash index: " + index + " global table value: " + gT[index + 1]);
                    return result2;
                }
                break;
            }
        }
        // in case we have a hit we don't recognise, we check passive mode
        // if not passive mode, we trigger native always
        t.hi$ = -1;
        t.hCT$wI$ = 0;
        // if we fall through here, that means we got a hit we couldn't catalog.
        // so we check if we should do a passive mode check or fall back to native handling
        boolean needNativeProcessing = !TT.c.pM || forceNative;
        if (needNativeProcessing)
            TakipiAgentLogger.diagLog("HS: hash: " + hash + ", hash index: " + index + ", force native processing: " + forceNative + ", TT.c.pM:" + TT.c.pM);
        return needNativeProcessing;
    }

    private static boolean shouldSkipHit(int hitType, Thread t, Throwable throwable) {
        // only x-men hits may skip native handling
        if (hitType != XMEN_HIT_TYPE) return false;

        // no tiny key link has been assigned for the hit index yet
        if (TinyKeyManager.tinyLinks[t.hi$] == null) return true;

        if (throwable == null) return false;
        // the throwable has no recorded hit
        if (throwable.hk$ == 0) return false;


        // the throwable's last hit index has a tiny key link
        if (throwable.hi$ >= 0 && TinyKeyManager.tinyLinks[throwable.hi$] != null) return false;
        return true;
    }

    /**
     * only runs for exceptions, if we hit that exception more than the max hit count do not
     * run native handling since we want to limit the processing
     */
    private static boolean withinThrottleLimit(Throwable throwable, long now) {
        resetOldExceptionCount(throwable, now);
        if (throwable.nc$ < TT.c.tMNC) return true;
        return false;
    }

    private static void resetOldExceptionCount(Throwable throwable, long now) {
        if (throwable.nc$ == TT.c.tMNC) {
            // we allow hitting these exceptions in case enough time has passed between the first hit and the current one
            if (now - throwable.fTHT$ >= 1800000L) {
                // we reset and then allow native processing of this exception
                throwable.nc$ = 0;
                throwable.fTHT$ = 0;
            }
        }
    }

    // mix the stack hash with the hit type seed and the hit descriptor,
    // and with the thread's context value unless TT.c.dSD is 0
    private static long computeHitKey(Thread t, long base, int hitType, long expression) {
        long hash = 31 * (31 * base ^ seeds[hitType]) + expression;

        if (TT.c.dSD == 0) return hash;
        return hash ^ ProbeCodegen.getContextValue(t);

    }

    private static long frameStackHash(Thread t) {
        if (TT.c.dSD == -1) return 0;
        return hSL(t, Integer.MAX_VALUE);
    }


    private static long hashStackOf(Thread t) {
        if (TT.c.dSD == -1) return 0;
        return TT.tvmOperations.hashStack(t, Integer.MAX_VALUE);
    }

    /**
     * Limits the stack frames collected from the thread
     *
     * @param t          the thread to collect from
     * @param globalHint the global hint used to define how many frames to collect
     * @return the hash value of the stack
     */
    public static long hSL(Thread t, int globalHint) {
        // the hash is built from the top of the int stack, two ints per frame
        // upper bound is the globalHint, a positive TT.c.dSD overrides it
        int depth = globalHint;
        int[] intStack = t.iS$;
        if (TT.c.dSD > 0)
            depth = TT.c.dSD;
        long hash = 0;
        int stackPointer = t.iSP$;
        for (int i = 0; i < depth && stackPointer > 0; i++, stackPointer -= 2) {
            long owner = intStack[stackPointer - 2];
            long name = intStack[stackPointer - 1];
            long ownerName = (owner << 32) | (name & 0xFFFFFFFFL);
            hash = (hash << 7) ^ (hash >> 57) ^ ((ownerName << 6) | (i));
        }
        return hash;
    }

    public static long[] rHC(Thread[] threads, long[] addedHashInfo) {
        hashCounts.clear();
        AllocationThrottle.resetThreadBackoff(addedHashInfo);
        final HashSet hashesToRelease = toHashSet(addedHashInfo);
        final StringBuilder stringBuilder = new StringBuilder("rHC: ");
        for (Thread t : threads) {
            if (t.hCT$ != null) {
                long[] oldStats = t.hCT$;
                Arrays.fill(spareBuffer, 0);
                t.hCT$ = spareBuffer;
                spareBuffer = oldStats;
                if (TT.c.pSM)
                    LoggerUtil.info("NTL: Swap happened, thread name: " + t.getName());
                if (TT.c.lDL) stringBuilder.append("thread: " + t.getName() + ": ");
                awaitHitCounterChange(t);
                recordHashes(oldStats, stringBuilder);
                expireAndRemoveHashes(hashesToRelease, stringBuilder);
                mergeHashCounts(oldStats, hashCounts);
                if (TT.c.lDL) stringBuilder.append("| ");
            }
            if (t.sHS$ != null) {
                long[] suspendedStats = t.sHS$;
                // once the suspension time has passed, the suspended stats are dropped
                if (t.pST$ < TU.t) {
                    t.pST$ = 0;
                    t.sHS$ = null;
                } else {
                    Arrays.fill(spareBuffer, 0);
                    t.sHS$ = spareBuffer;
                    spareBuffer = suspendedStats;
                }
                if (TT.c.pSM)
                    LoggerUtil.info("NTL: Reading suspended thread stats, thread name: " + t.getName());
                if (TT.c.lDL) stringBuilder.append("suspended thread: " + t.getName() + ": ");
                awaitHitCounterChange(t);
                mergeHashCounts(suspendedStats, hashCounts);
                if (TT.c.lDL) stringBuilder.append("| ");
            }
        }
        if (TT.c.lDL) TakipiAgentLogger.diagLog(stringBuilder.toString());
        TinyKeyManager.flushFixatedIndexes();

        int mapPointer = 1;
        int hashCountMapSize = 0;
        for (Map.Entry e : (Set<Map.Entry>) hashCounts.entrySet()) {
            if (mapPointer + 2 > resultBuffer.length) {
                break;
            }
            hashCountMapSize++;
            resultBuffer[mapPointer++] = ((Long) e.getKey());
            resultBuffer[mapPointer++] = ((Long) e.getValue());
        }
        resultBuffer[0] = hashCountMapSize;
        return resultBuffer;

    }

    private static void awaitHitCounterChange(Thread t) {
        long mark = t.hCT$wI$;
        if (mark == 0) return;

        // we wait until the thread finishes recording its current hit and changes the mark
        while (mark == t.hCT$wI$) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                LoggerUtil.warn("rHC: " + "sleep was interrupted");
            }
        }
    }


    /**
     * Registers the hashes of the given stats in the global table buckets.
     */
    private static void recordHashes(long[] hitStats, final StringBuilder stringBuilder) {
        long now = System.currentTimeMillis();
        if (TT.c.lDL) stringBuilder.append("uHHB: ");
        for (int i = 0; i < 1024; i += 2) {
            long hash = hitStats[i];
            if (hash == 0L) continue;

            int bucketIndex = cHI(hash);
            if (markGlobalHash(bucketIndex, hash, stringBuilder)) {
                if (!hashTimestamps.containsKey(hash)) hashTimestamps.put(hash, now);
            }
        }
    }

    private static void expireAndRemoveHashes(HashSet externalSet, StringBuilder stringBuilder) {
        if (TT.c.lDL) stringBuilder.append("hr: ");
        long now = System.currentTimeMillis();
        for (Iterator it = hashTimestamps.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry hashAndTime = (Map.Entry) it.next();
            if (now - (long) hashAndTime.getValue() >= 1800000L) {
                if (TT.c.lDL) stringBuilder.append(hashAndTime.getKey() + ", ");
                resetHashEntry((Long) (hashAndTime.getKey()));
                it.remove();
            }
        }
        if (TT.c.lDL) stringBuilder.append("rs: ");
        for (long hashToRelease : (HashSet<Long>) externalSet) {
            if (TT.c.lDL) stringBuilder.append(hashToRelease + ", ");
            resetHashEntry(hashToRelease);
            hashTimestamps.remove(hashToRelease);
        }
    }

    private static boolean markGlobalHash(int bucketIndex, long hash, StringBuilder stringBuilder) {
        int index = bucketIndex;
        for (int i = 0; i < associativity; i++, index += 2) {
            long assocHash = gT[index];
            if (assocHash == hash) {
                if (TT.c.lDL)
                    stringBuilder.append("h:" + hash + " i: " + index + " [U], ");
                gT[index + 1] = 1;
                return true;
                // in case we find a non-registered entry, we set it
            } else if (assocHash == 0) {
                if (TinyKeyManager.resolvePendingKey(hash, (index / 2), stringBuilder)) {
                    gT[index] = hash;
                    gT[index + 1] = 1;
                }
                if (TT.c.lDL)
                    stringBuilder.append("i: " + index + " [N], ");
                return true;
            }
        }
        if (TT.c.lDL)
            stringBuilder.append("h: " + hash + " i: " + index + " [F], ");
        return false;
    }

    private static void mergeHashCounts(long[] hitStats, HashMap hashCountMap) {
        for (int i = 0; i < 1024; i += 2) {
            long hash = hitStats[i];
            if (hash == 0L) {
                continue;
            }
            long hitCounter = hitStats[i + 1];
            Long localHitCount = (Long) hashCountMap.get(hash);
            long localInitialValue = hitCounter;
            if (localHitCount != null) localInitialValue += localHitCount;
            hashCountMap.put(hash, localInitialValue);
        }
    }


    /**
     * Adds the hash to the stats array, probing from the hash's slot to the end and then wrapping around.
     */
    private static AddHashResult addHashToBuckets(long[] hashCounts, long hash) {
        int mod = (int) hash & (0x1ff); // we split the 1024 entries to 512 bins of two, that's why we apply 0x1ff
        AddHashResult result = addHashInRange(hashCounts, mod, 512, hash);
        if (result != AddHashResult.WAS_NOT_HANDLED) return result;
        result = addHashInRange(hashCounts, 0, mod, hash);
        return result;
    }

    private static AddHashResult addHashInRange(long[] hashCounts, int start, int end, long hash) {
        for (int i = start; i < end; i++) {
            int bucketIndex = 2 * i;
            if (hashCounts[bucketIndex] == hash) {
                hashCounts[bucketIndex + 1]++;
                return AddHashResult.FOUND;
            }
            if (hashCounts[bucketIndex] == 0) {
                hashCounts[bucketIndex] = hash;
                hashCounts[bucketIndex + 1] = 1L;
                return AddHashResult.ADDED;
            }
        }
        return AddHashResult.WAS_NOT_HANDLED;
    }

    public static long gAR(long[] tinyKeyIndices, int index) {
        long val = tinyKeyIndices[index];
        tinyKeyIndices[index] = 0;
        return val;
    }

    private static int stackDepthOf(Throwable throwable) {
        Object stackArray = SDU.gSD(throwable);
        if (stackArray instanceof long[]) return ((long[]) stackArray).length;
        else if (stackArray instanceof Object[]) return ((Object[]) stackArray).length;
        else {
            // avoid!
            return throwable.getStackTrace().length;
        }
    }

    /**
     * Clears the hit marker of the hash's entry in the global table
     */
    private static void resetHashEntry(long hash) {
        int index = cHI(hash);
        for (int i = 0; i < associativity; i++, index += 2) {
            if (gT[index] == hash) {
                if (TT.c.pSM)
                    LoggerUtil.info("NTL: Hard reset happened, hit index: " + index / 2);
                gT[index + 1] = 0;
                return;
            }
        }
    }

    private static HashSet toHashSet(long[] stats) {
        if (stats == null) return EMPTY_SET;
        HashSet hashSet = new HashSet(stats.length);
        for (long s : stats) hashSet.add(s);
        return hashSet;
    }


}
