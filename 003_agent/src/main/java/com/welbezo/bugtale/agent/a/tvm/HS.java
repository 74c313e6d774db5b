package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;
import com.welbezo.bugtale.agent.config.tvm.SDU;
import com.welbezo.bugtale.agent.tracing.TimeTicker;
import com.welbezo.bugtale.agent.tracing.tvm.TKM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.misc.Unsafe;

public class HS {
    public static final int EXCEPTION_HIT_TYPE = 0;
    public static final int XMEN_HIT_TYPE = 1;
    public static final long[] TYPE_HASHING_VALUES = new long[]{6548565844506389955L, 7625306584461865065L};
    public static final int HIT_THROTLLER_COUNT = 10;
    public static int HIT_COUNTER = 0;
    public static final String AH_METHOD_NAME = "aH";
    public static final String AH_METHOD_DESC = "(Ljava/lang/Thread;IJLjava/lang/Throwable;)Z";

    private static final HashSet hitlessHashes = new HashSet();
    private static final int arrayBaseOffset = Unsafe.getUnsafe().arrayBaseOffset(new long[1].getClass());     //get the array offset of long
    public static long[] mirrorTable;       // merged hashes and counters, copied into each table when it is swapped out
    private static long[] spareTable;       // spare table which will replace tables in NTL
    private static int tableBuckets;
    private static int bucketSize;
    private static int NUM_TABLES;      // the count of hashTables used
    private static int TABLE_SIZE;      // a table's size, the amount of longs in a table will be TABLE_SIZE + 1 (first index is for meta data)
    private static HashMap hitTimestamps = new HashMap(); // first time each merged hash was seen, used to hard reset it after TIME_THRESHOLD
    private static HashMap hitCounts = new HashMap(); //used by NTL to keep a collection of hits with corresponding hit counts
    private static long[] resultBuffer;
    private static long[][] tables;

    public static boolean init() {
        // create tables
        int tableBucketSizeOptions[] = {4 * 1024, 8 * 1024, 16 * 1024, 32 * 1024};
        int bucketSizeOptions[] = {4, 4, 8, 8};
        int tMM = ClassTransformer.CONFIG.tickMaxMs;
        if (tMM < 0 || tMM >= tableBucketSizeOptions.length) {
            tMM = 0;
        }
        tableBuckets                         = tableBucketSizeOptions[tMM];
        bucketSize                      = bucketSizeOptions[tMM];
        TABLE_SIZE = tableBuckets * bucketSize << 1;       //tableBuckets * bucketSize slots * 2 longs per slot (hash & counter)
    	spareTable = new long[TABLE_SIZE+1];
    	mirrorTable = new long[TABLE_SIZE+1];
        resultBuffer = new long[(int) (TABLE_SIZE * 1.5) + 1];
        if (resultBuffer.length % 2 == 0){
            resultBuffer = new long[resultBuffer.length + 1];       // keep the length odd
        }

        // Init Links
        TKM.init(TABLE_SIZE);

        // allocate tables, at most the smallest power of two not below 4 per processor
        int x = 64 - Long.numberOfLeadingZeros((Runtime.getRuntime().availableProcessors() << 2) - 1);
        return allocateTables(x);

    }

    public static int gTS() {
        return TABLE_SIZE;
    }

    public static int gSI() {
        return 1;
    }

    public static boolean aH(Thread collector, int type, long method, Throwable throwable) {
        if (!collector.hCS$ && throwable != null) {
            // compare the tracked frame count with the throwable's stack depth
            Object sd = SDU.gSD(throwable);
            int sdLen;
            if (sd instanceof long[]) {
                sdLen = ((long[]) sd).length;
            } else if (sd instanceof Object[]) {
                sdLen = ((Object[]) sd).length;
            } else {
                sdLen = throwable.getStackTrace().length;
            }
            collector.hCS$ = (collector.cIL$ ? 1 : 0) + collector.fLen$ > sdLen;
        }

        return checkHitInternal(collector, type, method, throwable, TKM.tinyKeys, TKM.hashKeyToEntry);
    }

    public static boolean aHS(Thread collector, int type, long method, Throwable throwable,
                                TKM.TinyKeyData[] ll_tinyKeys, ConcurrentHashMap ll_hashKeyToEntry) {
        return checkHitInternal(collector, type, method, throwable, ll_tinyKeys, ll_hashKeyToEntry);
    }

    // returns true when the hit should be collected, false when it is already known
    private static boolean checkHitInternal(Thread collector, int type, long method, Throwable throwable,
                         TKM.TinyKeyData[] ll_tinyKeys, ConcurrentHashMap ll_hashKeyToEntry) {
        // throttled mode: no caching, only every HIT_THROTLLER_COUNT-th hit is collected
        if (ClassTransformer.CONFIG.dumpLocals) {
            collector.hk$ = 0;
            if (HIT_COUNTER++ % HIT_THROTLLER_COUNT == 0)
                return true;
            return false;
        }

        // nothing to hash without a usable current frame
        if (collector.f$ == null || collector.iFC$ > 0 || ((F)collector.f$).isHitless()){
            collector.hk$ = 0;
            collector.hi$ = -1;
            return false;
        }

        if (ClassTransformer.CONFIG.noBacktrace) {
            // flush at most once per 30000 ticks of TimeTicker.elapsedTime
            if (Thread.currentThread().lFFLCT$ == 0)
                Thread.currentThread().lFFLCT$ = TimeTicker.elapsedTime;
            long cts = TimeTicker.elapsedTime;
            long latency = cts - Thread.currentThread().lFFLCT$;
            if (collector.hCS$ && ((latency > 30000))) {
                Thread.currentThread().lFFLCT$ = cts;
                F.fFL(F.FFL_ORIGIN.HS.ordinal());
                collector.hCS$ = false;
            }
            return false;
        } else if (collector.hCS$) {
            F.fFL(F.FFL_ORIGIN.HS.ordinal());
            collector.hCS$ = false;
        }

        long hashedKey;
        if (ClassTransformer.CONFIG.dumpSampleDepth == -1){
            hashedKey = 0;                            //0  - shared hash key mode
        }
        else {
            int frameAmount = Integer.MAX_VALUE;
            if (ClassTransformer.CONFIG.dumpSampleDepth > 0) frameAmount = ClassTransformer.CONFIG.dumpSampleDepth;

            // hash the sequence of frame/instruction indices, up to frameAmount frames deep
            F index = ((F) collector.f$);
            hashedKey = 0;
            int i = 0;
            while (index != null && i < frameAmount) {
                hashedKey = (hashedKey << 7L) ^ (hashedKey >> 57L) ^
                        (((((long) index.fI) << 32 | ((long) index.iI & 0xFFFFFFFFL)) << 6) | i);
                i++;
                index = (F) index.n;
            }
        }
        collector.sh$ = hashedKey;

        // without a stack hash, fall back to the current frame's instruction and frame index
        F frame = (F) collector.f$;
        long stackHash = collector.sh$;
        if (stackHash == 0L) {
            hashedKey = (long) frame.iI << 32 | frame.fI & 0xFFFFFFFFL;
        } else {
            hashedKey = stackHash;
        }
        hashedKey = (hashedKey << 7L) ^ (hashedKey >> 57L) ^ TYPE_HASHING_VALUES[type];
        hashedKey = (hashedKey << 7L) ^ (hashedKey >> 57L) ^ method;

        // mix in the thread's context unless dSD is 0; ctx$ takes priority over wctx$
        hashedKey = hashedKey ^
                (ClassTransformer.CONFIG.dumpSampleDepth == 0 ?
                        0x0L :
                        ((collector.ctx$ != 0x0L ? collector.ctx$ : collector.wctx$)));

        collector.hk$ = hashedKey;

        boolean toBeImmortalized = false;
        Throwable first_throwable;
        if (throwable != null) {
            first_throwable = throwable.getCause();
        } else {
            first_throwable = null;
        }

        if (type == EXCEPTION_HIT_TYPE) {
            if ((throwable != null && throwable.hn$) || (first_throwable != null && first_throwable.hn$)) {
                toBeImmortalized = true;
            }
        }

        // first slot of the key's bucket; index 0 of each table is its lock word
        final int perTablehashedBucketIndex = 1 + (((int) hashedKey & tableBuckets - 1) * bucketSize << 1);
        int counter, j;
        long currentHash;

        Thread current = Thread.currentThread();
        Unsafe unsafe = UnsafeUtil.get();

        // start at a table chosen by the thread id and move on until one can be locked
        int tableID = (int) (current.getId() & NUM_TABLES - 1);
        while (true) {
            if (tables[tableID][0] == 0L) {
                if (unsafe.compareAndSwapLong(tables[tableID], arrayBaseOffset, 0, 1)) {
                    break;
                }
            }
            if (++tableID >= NUM_TABLES) {
                tableID = 0;
            }
        }
        long[] table = tables[tableID];
        for (j = 0, counter = perTablehashedBucketIndex; j < bucketSize; counter += 2, j++) {
            currentHash = table[counter];
            if (currentHash == 0L) {
                table[counter] = hashedKey;
                table[counter + 1] = 2L;
                collector.hi$ = counter / 2;
                table[0] = 0;
                if (toBeImmortalized || !ll_hashKeyToEntry.containsKey(hashedKey)) {
                    return true;
                }
                return false;
            } else if (currentHash == hashedKey) {
                long localNTLtableCount = table[counter + 1];
                table[counter + 1] = localNTLtableCount > 1 ? localNTLtableCount + 1 : 2;
                collector.hi$ = counter / 2;
                if (type == 1) {
                    if (ll_tinyKeys[collector.hi$] == null || (throwable != null && throwable.hk$ != 0
                            && (throwable.hi$ < 0 || ll_tinyKeys[throwable.hi$] == null))) {
                        table[0] = 0;
                        if (toBeImmortalized || !ll_hashKeyToEntry.containsKey(hashedKey))
                            return true;
                        return false;
                    }
                }

                table[0] = 0;
                if (localNTLtableCount == 0 || toBeImmortalized) {
                    return true;
                }
                return false;
            }
        }

        // bucket is full
        collector.hi$ = -1;
        table[0] = 0;
        if (!ClassTransformer.CONFIG.printMemory || toBeImmortalized)
            return true;
        return false;
    }

    public static long[] rHC(long[] notSharedKeys) {
    	hitCounts.clear();
    	HashSet hitless = hitlessHashes;
        if(notSharedKeys != null){
	        hitless = new HashSet(notSharedKeys.length);
	        for (long key : notSharedKeys) {
	            hitless.add(key);
	        }

        }

        for(int i = 0; i < NUM_TABLES; i++){
	        //create a spare that will take the hittable's place
	        System.arraycopy(mirrorTable, 0, spareTable, 0, TABLE_SIZE);
	
	        long[] tmp = lockTable(i);
	        tables[i] = spareTable;
	        spareTable = tmp;
	        if(ClassTransformer.CONFIG.printStackMarks) LoggerUtil.info("NTL: Swap happened, table ID: " + i);
	
	        mergeTable(spareTable, hitless);
	        accumulateCounts(spareTable, hitCounts);
        }
	    
	    TKM.promoteStagedLinks();
	    int idx = 1;
	    int hitCount = 0;
	    for (Object object : hitCounts.entrySet()) {
	        Map.Entry<Long, Long> entry = (Map.Entry<Long, Long>) object;
	        //if we reached the limit of results (count of longs: hash + hitcount), stop collection and report
	        if (idx + 2 > resultBuffer.length) {
	            break;
	        }
	        hitCount++;
	        resultBuffer[idx++] = entry.getKey();
	        resultBuffer[idx++] = entry.getValue();
	    }
	
	    // index 0 holds the number of (hash, count) pairs that follow
	    resultBuffer[0] = hitCount;
	
	    return resultBuffer;
    }

	private static void mergeTable(long[] table, HashSet hitless) {
        long currentTime = System.currentTimeMillis();
        final long TIME_THRESHOLD = 30 * 60000;    // 30 minutes
        long currentHash;
        for (int i = 0, counter = 1; i < tableBuckets; counter += bucketSize << 1, i++) {
            for (int j = 0, key = counter; j < bucketSize; key += 2, j++) {
                currentHash = table[key];
                if (currentHash != 0L) {
                    long value = table[key + 1];

                    // find the hash in the same bucket of the mirror table, or take the first free slot
                    boolean toBeHitListed = false;
                    int k = 1 + (i * bucketSize << 1), l;
                    for (l = 0; l < bucketSize; k += 2, l++) {
                        if (mirrorTable[k] == currentHash) {
                            mirrorTable[k + 1] = Math.min(1, value);
                            toBeHitListed = true;
                            break;
                        } else if (mirrorTable[k] == 0L) {
                            if (TKM.bindPendingLink(currentHash, (k - 1) / 2)) {
                                mirrorTable[k] = currentHash;
                                mirrorTable[k + 1] = 1L;
                            }
                            toBeHitListed = true;
                            break;
                        }
                    }
                    if (toBeHitListed) {
                        final Long c = (Long) hitTimestamps.get(currentHash);
                        if (hitless.contains(currentHash)) {
                        	hardReset(k, currentHash);
                        } else if (c == null) {
                            hitTimestamps.put(currentHash, currentTime);
                        } else if (currentTime - c >= TIME_THRESHOLD) {
                        	hardReset(k, currentHash);
                        }
                    }
                }
            }
        }
    }

    // sums (counter - 1) per hash for every slot that was hit since it was copied in
    private static void accumulateCounts(long[] table, HashMap map){
		for(int i = 0, counter = 1; i < tableBuckets * bucketSize; counter += 2, i++){
		    long currentHash = table[counter];
		    long value;
		    if(currentHash != 0L && (value = table[counter + 1]) > 1){
		        Long myLong = (Long) map.get(currentHash);
		        value -= 1;
		        if(myLong != null) {
		            value += myLong.longValue();
		        }
		        map.put(currentHash, value);
		    }
		}
	}
    
    private static long[] lockTable(int tableID) {
        Unsafe unsafe = UnsafeUtil.get();
        // spin on the table's lock word until it can be taken
        while (!unsafe.compareAndSwapLong(tables[tableID], arrayBaseOffset, 0, 1)) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                LoggerUtil.warn("rHC: sleep was interrupted");
            }
        }
        return tables[tableID];
    }
    
    private static void hardReset(int key, long originalHash) {
        if (ClassTransformer.CONFIG.printStackMarks) LoggerUtil.info("NTL: Hard reset happened, hit index: " + (key - 1) / 2);
        
    	hitTimestamps.remove(originalHash);
    	mirrorTable[key + 1] = 0;
    }

	private static boolean allocateTables(int i) {
		for (; i > 0; --i) {
	        try {
	            NUM_TABLES = (int) Math.pow(2, i);
	            tables = new long[NUM_TABLES][TABLE_SIZE + 1];
	            LoggerUtil.info("NUM_TABLES was successfully set to " + NUM_TABLES);
	            return true;
	        } catch (OutOfMemoryError e) {
	            LoggerUtil.warn("Could not init temporaryTables with " + NUM_TABLES + " tables. trying to allocate less tables");
	        }
	    }
	
	    LoggerUtil.fatal("requested NUM_TABLES is below requirements");
	    return false;
	}
}
