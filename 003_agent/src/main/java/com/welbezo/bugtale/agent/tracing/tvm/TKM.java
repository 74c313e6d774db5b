/*
 * Links throwables and threads to tiny keys and turns those keys into URLs appended to messages.
 * Entries live in the tinyKeys array by index or, while pending, in hashKeyToEntry by hash key. A
 * pending link goes through three stages: aHTK stores it under its hash key, bindPendingLink ties
 * that hash key to an index, and the second promoteStagedLinks call after binding copies it into
 * tinyKeys. atl and aEtl look up a throwable's entry, trying the indexed slot before the hash map,
 * and no URL is built until uSUP has set baseUrl and sUK is nonzero.
 */
package com.welbezo.bugtale.agent.tracing.tvm;

import com.welbezo.bugtale.agent.tracing.ClassTransformer;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.MessageAppender;
import com.welbezo.bugtale.agent.a.tvm.tku.SKE;
import com.welbezo.bugtale.agent.tracing.TimeTicker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TKM {
    /**
     * Name and JVM descriptor of atl below, which takes an Object and a Throwable and returns a
     * String.
     */
    public static final String ATL_METHOD_NAME = "atl";
    public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;";
    public static int sUK = 0;

    private static String baseUrl = null;
    /**
     * Holds hash keys added by aHTK and not yet bound; being a set, it keeps each hash key pending
     * at most once until bindPendingLink removes it.
     */
    private static Set pendingHashKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * Receives new bindings; promoteStagedLinks swaps it with the staged map, so a binding waits
     * one full pass before promotion.
     */
    private static HashMap indexToHashKey = new HashMap();
    private static HashMap stagedIndexToHashKey = new HashMap();
    public static volatile TinyKeyData[] tinyKeys;
    public static volatile ConcurrentHashMap hashKeyToEntry = new ConcurrentHashMap();
    private static volatile boolean etlEnabled = false;

    /**
     * Without memento, only the tiny key is encoded. With memento, the whole seconds since the
     * entry's time are added: elapsedTime 125000 and time 120500 give 4500 / 1000 = 4.
     */
    private static String buildUrl(TinyKeyData data, boolean memento) {
        if (!memento) {
            long tinyKey = data.tinyKey;
            if (sUK != 0 && baseUrl != null) {
                String suffix;
                if ((suffix = SKE.eHTK(tinyKey)) == null) {
                    return null;
                }
                return baseUrl + suffix;
            }
            return null;
        } else {
            int elapsedSeconds = (int)((TimeTicker.elapsedTime - data.time) / 1000L);
            return buildMementoTinyKeyUrl(data.tinyKey, elapsedSeconds);
        }
    }

    public static String buildMementoTinyKeyUrl(long tinyKey, int elapsedSeconds) {
        if (sUK != 0 && baseUrl != null) {
            String suffix;
            if ((suffix = SKE.eMTK(tinyKey, elapsedSeconds)) == null) {
                return null;
            }
            return baseUrl + suffix;
        }
        return null;
    }

    public static void uSUP(String url) {
        baseUrl = url;
        // Adds a slash only when one is missing, so "a" becomes "a/" and "a/" stays as it is.
        if (!url.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
    }

    public static void init(int size) {
        // The array holds half the given size, so init(10) allows indices 0 to 4.
        tinyKeys = new TinyKeyData[size / 2];
    }

    public static void sEtl(boolean enabled) {
        if (etlEnabled != enabled) {
            etlEnabled = enabled;
            LoggerUtil.info("ETL was " + (etlEnabled ? "enabled" : "disabled"));
        }
    }

    /**
     * Fills only empty slots; a slot already set, for example by utl, keeps its value, and the
     * hash entry then stays in hashKeyToEntry.
     */
    public static void promoteStagedLinks() {
        Iterator itr = stagedIndexToHashKey.entrySet().iterator();
        while (true) {
            Map.Entry entry;
            int intValue;
            long longValue;
            if (!itr.hasNext()) {
                break;
            }
            int i = intValue = (Integer) (entry = (Map.Entry)itr.next()).getKey();
            longValue = (Long) entry.getValue();
            if (tinyKeys[i] == null) {
                TinyKeyData data = (TinyKeyData) hashKeyToEntry.get(longValue);
                tinyKeys[i] = data;
                hashKeyToEntry.remove(longValue);
                if (ClassTransformer.CONFIG.printStackMarks) {
                    LoggerUtil.info("NTL: tiny key was fixed (Stage3). HashKey:" + longValue + ", hitIndex: " + i);
                }
            }
        }
        // Swap the two buffers: links bound since the last pass are promoted on the next one
        HashMap staged = stagedIndexToHashKey;
        stagedIndexToHashKey = indexToHashKey;
        indexToHashKey = staged;
        staged.clear();
    }

    /**
     * Without force, it only replaces an existing entry and returns false for an empty slot; with
     * force, it always writes.
     */
    public static boolean utl(int index, long tinyKey, long time, boolean force) {
        if (!force && tinyKeys[index] == null) {
            return false;
        }
        tinyKeys[index] = new TinyKeyData(tinyKey, time);
        return true;
    }

    public static String atl(Object value, Throwable throwable) {
        TinyKeyData data;
        // memento is true when the throwable yields no entry or its hn$ is false, so an entry
        // found through the thread fallback below is always rendered as a memento URL.
        boolean memento = (data = findEntry(throwable)) == null || throwable != null && !throwable.hn$;
        if (data == null) {
            Thread thread = Thread.currentThread();
            TinyKeyData fallback = null;
            // The fallback follows the same slot-then-map order as findEntry, using the current
            // thread's hi$ and hk$; a non-null slot value is kept through the assignment in the
            // condition.
            if (thread.hi$ != -1 && (fallback = tinyKeys[thread.hi$]) == null && thread.hk$ != 0L) {
                fallback = (TinyKeyData) hashKeyToEntry.get(thread.hk$);
            }
            data = fallback;
        }
        if (data == null) {
            return null;
        }
        String url;
        if ((url = buildUrl(data, memento)) == null) {
            return null;
        }
        return MessageAppender.wrap(value).appendMessage(url).getMessage();
    }

    public static void aEtl(Throwable throwable) {
        // Appends the memento URL at most once per throwable, guarded by hTL$, and only while ETL
        // is enabled; a null message becomes "[ url ]", and otherwise " [ url ]" is appended.
        if (etlEnabled && throwable != null && !throwable.hTL$) {
            TinyKeyData data;
            if ((data = findEntry(throwable)) == null) {
                return;
            }
            String url;
            if ((url = buildUrl(data, true)) == null) {
                return;
            }
            throwable.hTL$ = true;
            if (throwable.detailMessage == null) {
                throwable.detailMessage = "[ " + url + " ]";
            } else {
                throwable.detailMessage += " [ " + url + " ]";
            }
        }
    }

    private static TinyKeyData findEntry(Throwable throwable) {
        TinyKeyData data = null;
        // Returns null for a null throwable or a negative hi$; the hash map is consulted only when
        // the slot is empty and hk$ is nonzero.
        if (throwable != null && throwable.hi$ >= 0 && (data = tinyKeys[throwable.hi$]) == null && throwable.hk$ != 0L) {
            data = (TinyKeyData)hashKeyToEntry.get(throwable.hk$);
        }

        return data;
    }

    public static void aHTK(long hashKey, long tinyKey, long time) {
        // Hash key 0 is never stored, which matches findEntry never looking it up.
        if (hashKey == 0L) {
            return;
        }
        if (ClassTransformer.CONFIG.printStackMarks) {
            LoggerUtil.info("NTL: new pre-pending tiny link was added (Stage1), hashKey: " + hashKey);
        }
        // A duplicate that is still pending keeps its first entry, although the log line above is
        // still printed for it.
        if (pendingHashKeys.add(hashKey)) {
            hashKeyToEntry.put(hashKey, new TinyKeyData(tinyKey, time));
        }
    }

    /**
     * Succeeds once per pending hash key; a later bind to the same index before promotion replaces
     * the earlier hash key.
     */
    public static boolean bindPendingLink(long hashKey, int index) {
        if (!pendingHashKeys.remove(hashKey)) {
            return false;
        }
        indexToHashKey.put(index, hashKey);
        if (ClassTransformer.CONFIG.printStackMarks) {
            LoggerUtil.info("NTL: pending tiny key is waiting to be fixed (Stage2), hash key: " + hashKey + " hit index: " + index);
        }
        return true;
    }

    /**
     * time is compared against TimeTicker.elapsedTime in buildUrl to get the elapsed seconds.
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
