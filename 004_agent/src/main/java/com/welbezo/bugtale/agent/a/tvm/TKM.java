/*
 * Attaches tiny-link URLs to log messages and to exception messages, using data tied to hit
 * indexes or hash keys. Data arrives in three stages: aHTK records a hash key with its TinyKeyData
 * in pendingLinks, markPendingHit queues that hash key under a hit index, and flushPending later
 * copies the data into the tinyKeys slot for that index. Until a slot is filled, atl and
 * findTinyKeyData fall back to pendingLinks through the hash key carried by the thread or
 * throwable. URLs are built only when sUK is nonzero and uSUP has set baseUrl.
 */
package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.tvm.tku.SKE;
import com.welbezo.bugtale.agent.instrument.MessageTagger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tiny Links handler.
 */
public class TKM {
    /**
     * Name and JVM descriptor that match the signature of atl (Object, Throwable) returning
     * String.
     */
    public static final String ATL_METHOD_NAME = "atl";
    public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;";

    /**
     * Set by uSUP, which guarantees a trailing slash, so an encoded key can be appended directly;
     * null makes every URL lookup return null.
     */
    private static String baseUrl = null;

    /**
     * One slot per hit index, allocated by init; a null slot means the data may still sit in
     * pendingLinks.
     */
    public static volatile TinyKeyData[] tinyKeys;

    /**
     * While this is zero, both resolveUrl and buildMementoTinyKeyUrl return null.
     */
    public static int sUK = 0;
    // hash keys that have a pending tiny link
    private static Set pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * Stage 2: hit index -> hash key associations that wait to be resolved into tinyKeys.
     */
    private static HashMap pendingHitIndexes = new HashMap();
    private static HashMap nextPendingHitIndexes = new HashMap();

    /**
     * Stage 1: pending hashKey -> TinyLink data association, which will be used for the next incoming hits
     */
    public volatile static ConcurrentHashMap pendingLinks = new ConcurrentHashMap();

    private static volatile boolean etlEnabled = false;

    /**
     * Memento mode passes the data's age in whole seconds: with TU.currentTime 125000 and
     * data.time 5000 the age is 120.
     */
    private static String resolveUrl(TinyKeyData data, boolean memento) {
        if (memento) {
            int ageSeconds = ((int) ((TU.currentTime - data.time) / 1000L));
            return buildMementoTinyKeyUrl(data.tinyKey, ageSeconds);
        } else {
            long tinyKey = data.tinyKey;
            if (sUK == 0 || baseUrl == null) {
                return null;
            }
            String encoded;
            if ((encoded = SKE.eHTK(tinyKey)) == null) {
                return null;
            }
            return baseUrl + encoded;
        }
    }

    /**
     * Returns a memento URL based on the time that the exception occured.
     *
     * @return the memento URL
     */
    public static String buildMementoTinyKeyUrl(long tinyKey, int secondsToSubtract) {
        // Same guard as in resolveUrl, because this method is public and can be called directly.
        if (sUK == 0 || baseUrl == null) {
            return null;
        }
        String encoded;
        if ((encoded = SKE.eMTK(tinyKey, secondsToSubtract)) == null) {
            return null;
        }
        return baseUrl + encoded;
    }

    /**
     * A null argument throws a NullPointerException at the endsWith check.
     */
    public static void uSUP(String baseUrl) {
        TKM.baseUrl = baseUrl;
        if (!TKM.baseUrl.endsWith("/")) {
            TKM.baseUrl += "/";
        }
    }

    /**
     * Half the sample count, rounded down: 1000 gives 500 slots and 7 gives 3, so any hit index
     * used later must be below that.
     */
    public static void init(int samplesLength) {
        tinyKeys = new TinyKeyData[samplesLength / 2];
    }

    public static void sEtl(boolean enabled) {
        // Returns early when the value is unchanged, so the log line appears only on an actual
        // change.
        if (etlEnabled == enabled) return;
        etlEnabled = enabled;
        LoggerUtil.info("ETL was " + (etlEnabled ? "enabled" : "disabled"));
    }

    /**
     * Iterates nextPendingHitIndexes and not the map markPendingHit fills, so a hit queued before
     * one flush is resolved on the following flush.
     */
    public static void flushPending() {
        for (Iterator it = nextPendingHitIndexes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            int hitIndex = (Integer) entry.getKey();
            long hashKey = (Long) entry.getValue();
            // An occupied slot is left as it is, so data already stored through utl is never
            // replaced here.
            if (tinyKeys[hitIndex] == null) {
                TinyKeyData tkData = (TinyKeyData) pendingLinks.get(hashKey);
                tinyKeys[hitIndex] = tkData;
                // remove the resolved pending link
                pendingLinks.remove(hashKey);
                if (TT.config.printStackMarks) {
                    LoggerUtil.info("NTL: tiny key was fixed (Stage3). HashKey:" + hashKey + ", hitIndex: " + hitIndex);
                }
            }
        }
        // swap hashmaps and clean the accumulator
        HashMap oldPending = nextPendingHitIndexes;
        nextPendingHitIndexes = pendingHitIndexes;
        pendingHitIndexes = oldPending;
        oldPending.clear();
    }

    /**
     * Writes when copy is true or when the slot is already occupied, so an empty slot is filled
     * only with copy set; the result reports whether it wrote.
     */
    public static boolean utl(int hitIndex, long tinyKey, long time, boolean copy) {

        if (copy || tinyKeys[hitIndex] != null) {
            tinyKeys[hitIndex] = new TinyKeyData(tinyKey, time);
            return true;
        }
        return false;
    }

    public static String atl(Object message, Throwable t) {
        TinyKeyData tkData;
        // check for rethrows
        boolean memento = (tkData = findTinyKeyData(t)) == null || t != null && !t.hn$;
        if (tkData == null) {
            Thread thread = Thread.currentThread();
            tkData = null;
            int hitIndex = thread.hi$;
            // A hit index of -1 means the thread has none; a zero hash key is treated as absent.
            if (hitIndex != -1 && (tkData = tinyKeys[hitIndex]) == null) {
                long hashKey = thread.hk$;
                if (hashKey != 0) {
                    tkData = (TinyKeyData) pendingLinks.get(hashKey);
                }
            }
        }
        if (tkData == null) return null;
        String url;
        if ((url = resolveUrl(tkData, memento)) == null) {
            return null;
        }

        // Both a missing link and a failed URL return null instead of the message.
        return MessageTagger.wrap(message).appendTag(url).getMessage();
    }

    public static void aEtl(Throwable t) {
        if (!etlEnabled) return;

        if (t == null) return;
        // hTL$ is set after a successful append, so a throwable gains at most one link: "boom"
        // becomes "boom [ url ]", and a null message becomes "[ url ]".
        if (t.hTL$) return;

        TinyKeyData tkData = findTinyKeyData(t);
        if (tkData == null) return;

        String url = resolveUrl(tkData, true);
        if (url == null) {
            return;
        }

        t.hTL$ = true;
        if (t.detailMessage == null) {
            t.detailMessage = "[ " + url + " ]";
        } else {
            t.detailMessage = t.detailMessage + " [ " + url + " ]";
        }
    }

    /**
     * A negative hi$ means no link; the slot in tinyKeys is used first, then pendingLinks by hk$
     * when that is nonzero.
     */
    private static TinyKeyData findTinyKeyData(Throwable t) {
        TinyKeyData tkData = null;
        if (t != null) {
            if (t.hi$ >= 0) {
                tkData = tinyKeys[t.hi$];
                if (tkData == null) {
                    long hashKey = t.hk$;
                    if (hashKey != 0) {
                        tkData = (TinyKeyData) pendingLinks.get(hashKey);
                    }
                }
            }
        }
        return tkData;
    }

    public static void aHTK(long hashKey, long tinyKey, long time) {
        if (hashKey == 0) return;
        if (TT.config.printStackMarks) {
            LoggerUtil.info("NTL: new pre-pending tiny link was added (Stage1), hashKey: " + hashKey);
        }
        // For a duplicate hash key, add returns false, so the first registered data is kept,
        // although the log line is still written.
        if (pendingKeys.add(Long.valueOf(hashKey)))
            pendingLinks.put(hashKey, new TinyKeyData(tinyKey, time));
    }

    public static boolean markPendingHit(long hashKey, int hitIndex) {
        // check if it doesn't contain it
        if (!pendingKeys.remove(Long.valueOf(hashKey))) {
            return false;
        }
        // otherwise queue the hit index, it is resolved on the next flush
        pendingHitIndexes.put(hitIndex, hashKey);

        if (TT.config.printStackMarks) {
            LoggerUtil.info("NTL: pending tiny key is waiting to be fixed (Stage2), hash key: "
                    + hashKey + " hit index: " + hitIndex);
        }
        return true;
    }

    /**
     * time is in milliseconds and is compared against TU.currentTime to compute memento age.
     */
    public static class TinyKeyData {
        public long tinyKey;
        public long time;

        public TinyKeyData(long tinyKey, long time) {
            this.tinyKey = tinyKey;
            this.time = time;
        }
    }

}
