/*
 * Counts hits in fixed-size hash tables of long pairs. A 64-bit key mixes the frame chain, a type
 * constant, a seed and the thread context. checkHit locks one of NUM_TABLES tables by a CAS on its
 * slot 0, starting from a slot picked by thread id. It inserts or bumps the key in its bucket and
 * decides whether this sighting is a hit. rHC swaps each table for a fresh copy of gT, merges the
 * retired entries into gT, sums extra hits per key and returns them in resultBuffer. init must run
 * first to size all buffers. rHC and its helpers share the static maps and buffers with no lock
 * beyond the per-table lock word.
 */
package com.welbezo.bugtale.agent.exceptiontrack.tvm;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.TU;
import com.welbezo.bugtale.agent.config.TinyKeyManager;
import com.welbezo.bugtale.agent.config.tvm.SDU;
import com.welbezo.bugtale.agent.telemetry.keys.PathToken;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.a.tvm.f.v2.F;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sun.misc.Unsafe;

public class HS {
    public static final int EXCEPTION_HIT_TYPE = 0;
    public static final int XMEN_HIT_TYPE = 1;
    /**
     * Indexed by the type argument, so only EXCEPTION_HIT_TYPE and XMEN_HIT_TYPE are valid types.
     */
    public static final long[] TYPE_HASHING_VALUES = new long[] { 6548565844506389955L, 7625306584461865065L };

    public static final int HIT_THROTLLER_COUNT = 10;
    public static int HIT_COUNTER;

    public static final String AH_METHOD_NAME = "aH";
    public static final String AH_METHOD_DESC = "(Ljava/lang/Thread;IJLjava/lang/Throwable;)Z";

    /**
     * Byte offset of element 0 in a long array, used to CAS the lock word at index 0 of each
     * table.
     */
    private static final int baseOffset = Unsafe.getUnsafe().arrayBaseOffset(new long[1].getClass());

     /* Key set used by rHC when it is called without keys; nothing is ever added to it */
      private static final HashSet exemptKeys = new HashSet();
     /* NTL HELPER FIELDS: */
     private static int bucketCount;
     /**
      * Both come from init; bucketCount is a power of two so a key's low bits can be masked to
      * pick a bucket.
      */
     private static int bucketWidth;

     /* TEMPORARY TABLE HELPER FIELDS */
     private static int NUM_TABLES;
     /**
      * NUM_TABLES is a power of two so a thread id can be masked to pick a table; TABLE_SIZE
      * counts longs after the lock slot.
      */
     private static int TABLE_SIZE;

     /* BUFFERS */
     // Global table that the per-thread tables are merged into
     public static long[] gT;

     // We use this buffer to do the moving of data (copying)
     private static long [] swapBuffer;
     // Time at which each key was first seen, used to decide on hard resets
     private static HashMap hitTimestamps = new HashMap();
     // Accumulated extra hit counts per key
    private static HashMap hitCounts = new HashMap();
    // Result of rHC: entry count followed by key/count pairs
     private static long[] resultBuffer;

     /**
      * Each array is a lock word followed by bucketCount buckets of bucketWidth key/count pairs; a
      * zero key marks an empty slot.
      */
     private static long [][] tables;

    public static boolean init() {
        int [] bucketCounts = { 1<<12, 1<<13, 1<<14, 1<<15 };
        int [] bucketWidths = { 4, 4, 8, 8 };
        int tableMode = TT.c.tMM;
        // A tMM outside 0 to 3 falls back to mode 0.
        if(tableMode < 0 || tableMode >= 4) {
            tableMode = 0;
        }
        bucketCount = bucketCounts[tableMode];
        bucketWidth = bucketWidths[tableMode];

        // Mode 0 gives 4096 buckets of 4 pairs, so 4096*4*2 = 32768 longs per table and arrays of
        // 32769.
        TABLE_SIZE = (bucketCount * bucketWidth) << 1;
        swapBuffer = new long[TABLE_SIZE + 1]; // slot 0 is the lock
        globalTableInit();
        // For mode 0 this is 32768*1.5+1 = 49153, room for the count slot and 24576 pairs.
        int tempResultSize = (int) (TABLE_SIZE * 1.5) + 1;
        // Odd length: the count slot plus whole key/count pairs
        if(tempResultSize % 2 == 0) {
            tempResultSize++;
        }
        resultBuffer = new long[tempResultSize];

        TinyKeyManager.init(TABLE_SIZE);
        // The argument is the bit length of processors*4-1, that is ceil(log2(processors*4)). With
        // 8 processors, 31 has 5 significant bits, giving 2^5 = 32 tables.
        if (!allocateTables((64 - Long.numberOfLeadingZeros(((Runtime.getRuntime().availableProcessors() << 2) - 1)))))
            return false;

        return true;
    }

    private static void globalTableInit() {
        gT = new long[TABLE_SIZE + 1];
    }

    public static int gTS() {
        return TABLE_SIZE;
    }

    public static int gSI() {
        return HS.XMEN_HIT_TYPE;
    }

    /**
     * Sets hCS$ when fLen$ (plus one if cIL$) exceeds the throwable's stack length, taken from
     * SDU.gSD data or else getStackTrace. Once set, it is not recomputed until cleared. Keys are
     * then checked against TinyKeyManager's shared key data.
     */
    public static boolean aH(Thread thread, int type, long seed, Throwable throwable) {
        if (!thread.hCS$ && throwable != null) {
            int stackLength;
            Object stackData = SDU.gSD(throwable);
            if (stackData instanceof long[])
                stackLength = ((long[]) stackData).length;
            else if (stackData instanceof Object[])
                stackLength = ((Object[]) stackData).length;
            else
                // Otherwise read the stack trace
                stackLength = throwable.getStackTrace().length;

            thread.hCS$ = thread.fLen$ + (thread.cIL$ ? 1 : 0) > stackLength;
        }

        return HS.checkHit(thread, type, seed, throwable, TinyKeyManager.tinyLinks, TinyKeyManager.tinyKeysMap);
    }

    /**
     * Same check, but against caller-supplied key data and map.
     */
    public static boolean aHS(Thread thread, int type, long seed, Throwable throwable, PathToken[] keyData, ConcurrentHashMap keyMap) {
        return HS.checkHit(thread, type, seed, throwable, keyData, keyMap);
    }

    private static boolean checkHit(Thread thread, int type, long seed, Throwable throwable, PathToken[] keyData, ConcurrentHashMap keyMap) {
        // Table-less mode: every tenth call is a hit
        if (TT.c.dL) {
            thread.hk$ = 0;

            // Counts from zero, so the 1st, 11th, 21st calls hit; the counter is a plain static
            // int shared by all threads.
            if (HIT_COUNTER++ % HIT_THROTLLER_COUNT == 0) {
                return true;
            }

            return false;
        }

        // Without a frame chain, or inside iFC$ or a hitless frame, no key is made and the
        // thread's key and index are cleared.
        if (thread.f$ == null || thread.iFC$ > 0 || ((F) thread.f$).isHitless()) {
            thread.hk$ = 0;
            thread.hi$ = -1;
            return false;
        }

        // In this mode nothing is ever a hit; a pending hCS$ flush runs at most once per 30000
        // units of TU.t per thread.
        if (TT.c.nBT) {
            if (Thread.currentThread().lFFLCT$ == 0) {
                Thread.currentThread().lFFLCT$ = TU.t;
            }

            long currentFlushTime = TU.t;
            long dist = currentFlushTime - Thread.currentThread().lFFLCT$;
            if (thread.hCS$ && dist > 30000) {
                Thread.currentThread().lFFLCT$ = currentFlushTime;
                F.fFL(F.FFL_ORIGIN.HS.ordinal());
                thread.hCS$ = false;
            }

            return false;
        }

        if (thread.hCS$) {
            F.fFL(F.FFL_ORIGIN.HS.ordinal());
            thread.hCS$ = false;
        }

        long hash;
        // dSD of -1 skips the frame hash, a positive dSD caps the frames hashed, and 0 hashes the
        // whole chain.
        if (TT.c.dSD == -1) {
            hash = 0;
        } else {
            int depthLimit = TT.c.dSD > 0 ? TT.c.dSD : Integer.MAX_VALUE;
            hash = 0;
            int stackHashDepth = 0;
            for (F f = (F) thread.f$; f != null && stackHashDepth < depthLimit; stackHashDepth++, f = (F) f.n) {
                // Bit mixing of each frame's ids with its depth
                hash = hash << 7 ^ (hash >> 57) ^ (((((long) f.fI) << 32 | (f.iI & 0xFFFFFFFFL)) << 6) | stackHashDepth);
            }
        }
        thread.sh$ = hash;

        // Also taken when frames hash to exactly zero; f$ is non-null here because of the check
        // above. The top frame's ids go in the order iI then fI, the reverse of the loop.
        if (hash == 0) {
            // Without a stack hash, fall back to the top frame's ids
            F topFrame = (F) thread.f$;
            hash = (((long) topFrame.iI) << 32 | (topFrame.fI & 0xFFFFFFFFL));
        }

        hash = (hash << 7) ^ (hash >> 57) ^ HS.TYPE_HASHING_VALUES[type];

        // Apply seed
        long hatch = (hash << 7) ^ (hash >> 57) ^ seed;

        long key;
        // With dSD of 0 the key ignores context; otherwise ctx$ is used, or wctx$ when ctx$ is 0.
        if (TT.c.dSD == 0) {
            key = hatch;
        } else {
            long context = (thread.ctx$ != 0) ? thread.ctx$ : thread.wctx$;
            key = context ^ hatch;
        }

        thread.hk$ = key;

        Throwable nestedThrowable = (throwable != null) ? throwable.getCause() : null;
        // Exception hits whose throwable or direct cause has hn$ set count as hits even when seen
        // before.
        boolean hitless =
                (type == HS.EXCEPTION_HIT_TYPE) &&
                        ((throwable != null && throwable.hn$) ||
                                (nestedThrowable != null && nestedThrowable.hn$));

        // Start of the key's bucket; slot 0 of each table is its lock
        int pos = ((((int) key) & (bucketCount - 1)) * bucketWidth) << 1;
        pos = pos + 1;

        Unsafe unsafe = UnsafeUtil.get();
        int basePos = pos;

        // Threads start at different tables to spread contention; a table whose lock is seen as
        // taken is skipped without a CAS attempt.
        int focusTable = (int)(Thread.currentThread().getId() & (NUM_TABLES - 1));

        // Spin over the tables until one can be locked
        do {
            if ((tables[focusTable][0] == 0) && unsafe.compareAndSwapLong(tables[focusTable], baseOffset, 0L, 1L)) {
                pos = basePos;

                long[] table = tables[focusTable];

                for (int i = 0; i < bucketWidth; i++) {
                    long slotKey = table[pos];
                    if (slotKey == 0) {
                        // New keys start at 2, so after a later rHC their count minus one shows
                        // one extra hit per further sighting.
                        table[pos] = key;
                        table[pos + 1] = 2;
                        // pos is odd, so pos/2 equals (pos-1)/2, the pair index within the table.
                        thread.hi$ = pos / 2;
                        table[0] = 0L; // unlock
                        return hitless || !keyMap.containsKey(key);
                    } else if (slotKey == key) {
                        long timesHit = table[pos + 1];
                        // Counts of 0 or 1 come from the gT copy installed by rHC; they restart at
                        // 2.
                        table[pos + 1] = timesHit > 1 ? (timesHit + 1) : 2;
                        thread.hi$ = pos / 2;

                        // For XMEN hits without key data at this index, or whose throwable has a
                        // key but no usable key data, the new-key rule decides.
                        if (type == HS.XMEN_HIT_TYPE &&
                                (keyData[thread.hi$] == null ||
                                        (throwable != null &&
                                                throwable.hk$ != 0 &&
                                                (throwable.hi$ < 0 || keyData[throwable.hi$] == null))))
                        {
                            table[0] = 0L; // unlock
                            return hitless || !keyMap.containsKey(key);
                        }

                        table[0] = 0L; // unlock
                        // A stored count of 0 marks a key whose gT entry was hard reset, so it
                        // counts as a hit again.
                        return timesHit == 0 || hitless;
                    }
                    pos += 2;
                }

                // Bucket is full
                table[0] = 0L; // unlock
                thread.hi$ = -1;

                // When all slots hold other keys, nothing is stored, and the result is a hit
                // unless pM is set.
                return !TT.c.pM || hitless;
            }

            focusTable++;
            if (focusTable >= NUM_TABLES) {
                focusTable = 0;
            }
        } while (true);
    }

    /**
     * Each key in oldHit is forced to a hard reset; null uses the empty exemptKeys.
     */
    public static long[] rHC(long[] oldHit) {
        hitCounts.clear();
        // create the HashSet with the received data
        HashSet keys;
        if(oldHit == null) {
            keys = exemptKeys;
        } else {
            keys = new HashSet(oldHit.length);
            for (long oh : oldHit) {
                keys.add(oh);
            }
        }

        // Rotate all the active tables
        for(int ii = 0; ii < NUM_TABLES; ii++) {
            // The fresh table starts as a copy of gT, so keys already known keep their gT counts
            // of 0 or 1.
            System.arraycopy(gT, 0, swapBuffer, 0, TABLE_SIZE);
            // The retired table stays locked while it is aged and counted, and the next
            // iteration's copy overwrites it.
            long[] temp = HS.lockTable(ii);
            tables[ii] = swapBuffer;
            swapBuffer = temp;
            if(TT.c.pSM) {
                LoggerUtil.info("NTL: Swap happened, table ID: " + ii);
            }
            HS.ageEntries(swapBuffer, keys);
            HS.accumulateCounts(swapBuffer, hitCounts);
        }
        TinyKeyManager.flushFixatedIndexes();
        // finally, prepare the result array
        int count = 0;
        // The same array is returned each call. Slots past the last written pair keep data from
        // earlier calls, so readers must stop at the count in slot 0. For example, {K1=3, K2=1}
        // yields [2, K1, 3, K2, 1, ...].
        int index = 1;
        for(Object entry : hitCounts.entrySet()) {
            // Pairs that do not fit are dropped, and slot 0 counts only those written.
            if(index + 2 > resultBuffer.length) {
                break;
            }
            Map.Entry<Long, Long> ent = (Map.Entry<Long, Long>) entry;
            count++;
            resultBuffer[index++] = ent.getKey();
            resultBuffer[index++] = ent.getValue();
        }
        resultBuffer[0] = count;
        return resultBuffer;
    }

    private static void ageEntries(long[] table, HashSet keys) {
        int value = 1;
        long key;
        long hitCount;
        int idx = value;
        long now = System.currentTimeMillis();

        // Merge every entry into the global table; hard reset keys that are in the key set
        // or were first seen 30 or more minutes ago
        for(int i = 0; i < bucketCount; i++) {
            for(int l = 0; l < bucketWidth; l++) {
                if((key = table[value]) == 0) {
                    value += 2;
                    continue;
                }
                hitCount = table[value + 1];

                // The gT bucket at the same index, since both tables use the same layout.
                int basePos = ((i * bucketWidth) << 1) + 1;

                boolean found = false;
                // p = position in the global table
                int p = basePos;
                for (int j = 0; j < bucketWidth; j++) {
                    long gkey = gT[p];
                    if(gkey == key) {
                        // gT counts stay at 0 or 1.
                        gT[p + 1] = Math.min(1, hitCount);
                        found = true;
                        break;
                    } else if(gkey == 0) {
                        // A key is added to gT only if TinyKeyManager accepts it for that pair
                        // index; either way the timestamp step below runs. Keys in a full gT
                        // bucket skip it.
                        if(TinyKeyManager.resolvePendingKey(key, ((p - 1) / 2), new StringBuilder())) {
                            gT[p] = key;
                            gT[p + 1] = 1;
                        }
                        found = true;
                        break;
                    }
                    p += 2;
                }

                if(found) {
                    Long lastBool = (Long) hitTimestamps.get(key);
                    if (keys.contains(key)) {
                        HS.hardReset(idx, key);
                    } else if(lastBool == null) {
                        hitTimestamps.put(key, now);
                    } else if(now - lastBool >= (30 * 60 * 1000)) {
                        HS.hardReset(idx, key);
                    }
                }

                value += 2;
            }

            idx = value;
        }
    }

    // Adds each entry's extra hits (count - 1) to the map
    private static void accumulateCounts(long[] table, HashMap s) {
        int count = 0;
        int idx = 1;

        long key;
        long val;
        // Visits each of the bucketCount*bucketWidth pairs; entries with count 1 or less add
        // nothing. For example, a key counted 4 in one table and 3 in another totals 3 + 2 = 5.
        while(count++ < (bucketCount * bucketWidth)) {
            if((key = table[idx]) == 0) {
                idx += 2;
                continue;
            }
            if((val = table[idx + 1]) > 1) {
                Long kk = (Long) s.get(key);
                if(kk == null) {
                    kk = 0L;
                }
                val = val - 1 + kk;
                s.put(key, val);
            }
            idx += 2;
        }
    }

    private static long[] lockTable(int idx) {
        Unsafe unsafe = UnsafeUtil.get();
        // Retries every 3 ms until the CAS on the lock word succeeds; an interrupt is logged and
        // the wait continues.
        while (!unsafe.compareAndSwapLong(tables[idx], baseOffset, 0L,1L)) {
            // continue on spinning
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                LoggerUtil.warn("rHC: sleep was interrupted");
            }
        }
        return tables[idx];
    }

    // Cleans the Hit data at the given index
    private static void hardReset(int idx, long key) {
        if(TT.c.pSM) {
            LoggerUtil.info("NTL: Hard reset happened, hit index: " + ((idx - 1) / 2));
        }
        // Removing the timestamp starts a new 30-minute window at the key's next merge.
        hitTimestamps.remove(key);
        gT[idx + 1] = 0L;
    }

    private static boolean allocateTables(int calculatedNumTables) {
        int maxNumTables = calculatedNumTables;
        // Halve the number of tables until the allocation fits in memory
        while(true) {
            // Each OutOfMemoryError halves the count; failure is reported once the exponent
            // reaches 0, so a single table is never tried.
            if(maxNumTables <= 0 ) {
                LoggerUtil.fatal("requested NUM_TABLES is below requirements");
                return false;
            }
            try {
                int tempTableNumComp = (int) Math.pow(2, maxNumTables);
                // Set before allocating, so the warning reports the count that failed.
                NUM_TABLES = tempTableNumComp;
                tables = new long[tempTableNumComp][TABLE_SIZE + 1];
                break;
            } catch (OutOfMemoryError e) {
                LoggerUtil.warn("Could not init temporaryTables with " + NUM_TABLES + " tables. trying to allocate less tables");
                maxNumTables--;
            }
        }
        LoggerUtil.info("NUM_TABLES was successfully set to " + NUM_TABLES);
        return true;
    }
}
