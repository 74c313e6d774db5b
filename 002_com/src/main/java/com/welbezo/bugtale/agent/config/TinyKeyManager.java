/*
 * Links exception hit points to PathToken tiny links and turns those links into URLs appended to
 * exception messages. A token is first stored by hash in tinyKeysMap through addPrePendingTinyKey.
 * resolvePendingKey then queues its hash under a hit index, and the pair reaches the tinyLinks
 * array on the second flushFixatedIndexes after that. Lookups from atl and annotateThrowable read
 * the hit index and key recorded on a throwable or thread, try the array slot first, and fall back
 * to the map. init must run before any call that indexes tinyLinks.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.telemetry.keys.PathToken;
import com.welbezo.bugtale.agent.instrument.ExceptionMessage;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TinyKeyManager {

    /**
     * Name and JVM descriptor of atl below: takes an Object and a Throwable and returns a String.
     */
    public static final String ATL_METHOD_NAME = "atl";
    public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/String;";

    private static TakipiAgentLogger logger = new TakipiAgentLogger();

    /**
     * Hashes added by addPrePendingTinyKey and not yet resolved; a hash leaves this set on its
     * resolvePendingKey call.
     */
    private static Set prePendingHashKeys = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * addFixatedInvalidKey acts only for hashes not in this set, so a hash that already has a real
     * token is never marked invalid.
     */
    private static Set fixatedHashKeys = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Hashes flagged by markNoTinyKeyHit; each one is consumed by a single resolvePendingKey call.
     */
    private static Set noTinyKeyHashKeys = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Pairs of hit index and hash queued by resolvePendingKey since the last flush; a second
     * resolve on the same index replaces the hash.
     */
    private static HashMap pendingHitIndexes = new HashMap();

    /**
     * The batch moved here by the previous flush, which the next flush writes into tinyLinks.
     */
    private static HashMap fixatedHitIndexes = new HashMap();

    public static volatile PathToken[] tinyLinks;
    public static volatile ConcurrentHashMap tinyKeysMap = new ConcurrentHashMap();

    private static volatile boolean etlEnabled = false;

    public static void init(int maxHitIndex) {
        // Allocates half as many slots as maxHitIndex, so 1000 gives 500 slots; every hit index
        // passed later must be below that size. Calling init again drops all existing links.
        TinyKeyManager.tinyLinks = new PathToken[maxHitIndex / 2];
    }

    /**
     * A map entry for the hash decides the answer even when the array slot holds a token; the slot
     * is read only when the hash is absent from the map.
     */
    public static boolean tinyKeyExist(long hash, int hitIndex) {
        if (tinyKeysMap.containsKey(hash)) {
            if (((PathToken) tinyKeysMap.get(hash)).getData() != null) {
                return true;
            } else {
                return false;
            }
        }
        if (tinyLinks[hitIndex] != null) {
            if (tinyLinks[hitIndex].getData() != null) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static void setEtlEnabled(boolean etlEnabled) {
        // Logs only when the value actually changes.
        if (TinyKeyManager.etlEnabled == etlEnabled) {
            return;
        }
        TinyKeyManager.etlEnabled = etlEnabled;
        LoggerUtil.info("ETL was " + (TinyKeyManager.etlEnabled ? "enabled" : "disabled"));
    }

    public static void flushFixatedIndexes() {
        // Writes the batch queued before the previous flush into tinyLinks, then makes the current
        // pending map the next batch and reuses the old map, cleared, for new entries. So a
        // resolve made before flush 1 is written during flush 2.
        Iterator it = TinyKeyManager.fixatedHitIndexes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            fixTinyKey(((Integer) pairs.getKey()).intValue(), ((Long) pairs.getValue()).longValue());
        }
        HashMap temp = TinyKeyManager.fixatedHitIndexes;
        TinyKeyManager.fixatedHitIndexes = TinyKeyManager.pendingHitIndexes;
        TinyKeyManager.pendingHitIndexes = temp;
        TinyKeyManager.pendingHitIndexes.clear();
    }

    public static boolean updateTinyLink(int hitIndex, byte[] links, boolean insertMode) {
        // Without insertMode, only an existing slot can be replaced; with insertMode, any slot is
        // overwritten.
        if (!insertMode && tinyLinks[hitIndex] == null) {
            TakipiAgentLogger.diagLog("TKM: can't update tiny link for hit index: " + hitIndex + " , not exist");
            return false;
        }
        TakipiAgentLogger.diagLog("TKM: success update tiny link for hit index: " + hitIndex);

        tinyLinks[hitIndex] = new PathToken(links);
        return true;
    }

    public static String atl(Object message, Throwable throwable) {
        PathToken token;
        // The throwable's own link wins; the current thread's link is used only when the throwable
        // has none.
        if ((token = tinyLinkOfThrowable(throwable)) == null) {
            token = tinyLinkOfThread(Thread.currentThread());
            if (token == null) {
                return null;
            }
        }
        String url = PathToken.buildUrl(token.getData(), TU.t);
        if (url == null)
            return null;

        return ExceptionMessage.wrap(message).appendSuffix(url).getMessage();
    }

    public static void annotateThrowable(Throwable throwable) {
        if (!TinyKeyManager.etlEnabled || throwable == null) {
            return;
        }
        // hTL$ marks a throwable as already annotated, so repeated calls append the URL only once.
        if (throwable.hTL$) {
            return;
        }
        PathToken token;
        if ((token = tinyLinkOfThrowable(throwable)) == null) {
            return;
        }
        String url = PathToken.buildUrl(token.getData(), TU.t);
        if (url == null) {
            return;
        }
        // The flag is set only after a URL is built, so a throwable without a link is checked
        // again on a later call.
        throwable.hTL$ = true;
        if (throwable.detailMessage == null) {
            throwable.detailMessage = "[ " + url + " ]";
        } else {
            throwable.detailMessage += " [ " + url + " ]";
        }
    }

    private static PathToken tinyLinkOfThread(Thread thread) {
        // A value of -1 on a thread means no hit index was recorded for it.
        if (thread.hi$ == -1) {
            return null;
        }
        return lookupTinyLink(thread.hi$, thread.hk$);
    }

    private static PathToken tinyLinkOfThrowable(Throwable throwable) {
        if (throwable != null && throwable.hi$ >= 0) {
            return lookupTinyLink(throwable.hi$, throwable.hk$);
        }
        return null;
    }

    private static PathToken lookupTinyLink(int hitIndex, long methodKey) {
        PathToken token = tinyLinks[hitIndex];
        // An INVALID slot counts as empty, so the map can still supply a token.
        if (token == PathToken.INVALID) {
            token = null;
        }
        // A zero methodKey skips the map lookup.
        if (token == null && methodKey != 0) {
            token = (PathToken) tinyKeysMap.get(Long.valueOf(methodKey));
        }
        return token;
    }

    public static void addPrePendingTinyKey(long hashKey, byte[] links) {
        if (hashKey == 0) {
            return;
        }
        if (TT.c.pSM) {
            LoggerUtil.info("NTL: new pre-pending tiny link was added (Stage1), hashKey: " + hashKey);
        }
        // Only the first add for a hash stores its token; repeats before it is resolved are
        // ignored. Adding the hash to fixatedHashKeys also stops addFixatedInvalidKey from marking
        // it invalid.
        boolean success = prePendingHashKeys.add(hashKey);
        if (success) {
            TakipiAgentLogger.diagLog("TKM: adding hash key: " + hashKey + " to concurrentPrePendingTinyKeys and tinyKeysMap");
            tinyKeysMap.put(Long.valueOf(hashKey), new PathToken(links));
            fixatedHashKeys.add(hashKey);
        } else {
            TakipiAgentLogger.diagLog("TKM: unable to add hash key: " + hashKey + " to concurrentPrePendingTinyKeys");
        }
    }

    public static void addFixatedInvalidKey(long hashKey) {
        if (hashKey == 0) {
            return;
        }
        if (TT.c.pSM) {
            LoggerUtil.info("NTL: new pre-pending *invalid* tiny link was added (Stage1), hashKey: " + hashKey);
        }
        boolean success = fixatedHashKeys.add(hashKey);
        if (success) {
            TakipiAgentLogger.diagLog("TKM: adding hash key: " + hashKey + " as *invalid* to concurrentFixatedTinyKeys and tinyKeysMap");
            // putIfAbsent keeps any token already stored for this hash.
            tinyKeysMap.putIfAbsent(Long.valueOf(hashKey), PathToken.INVALID);
        } else {
            TakipiAgentLogger.diagLog("TKM: unable to add hash key: " + hashKey + " as *invalid* to concurrentFixatedTinyKeys");
        }
    }

    public static void markNoTinyKeyHit(long hashKey) {
        if (hashKey == 0) {
            return;
        }
        if (TT.c.pSM) {
            LoggerUtil.info("NTL: added no tinykey hit hash, hashKey: " + hashKey);
        }
        if (TT.c.lDL) {
            TakipiAgentLogger.diagLog("NTL: added no tinykey hit hash, hashKey: " + hashKey);
        }
        noTinyKeyHashKeys.add(Long.valueOf(hashKey));
    }

    public static boolean resolvePendingKey(long hashKey, int hitIndex, StringBuilder log) {
        if (TT.c.lDL) {
            log.append("h: " + hashKey);
        }
        // There are three outcomes. A no-tinykey hit is consumed and counts as success. A hash
        // that was never pre-pended fails and is dropped from fixatedHashKeys. Otherwise, the hash
        // is queued under hitIndex for the flushes. log is written to only when TT.c.lDL is set.
        if (noTinyKeyHashKeys.remove(Long.valueOf(hashKey))) {
            if (TT.c.lDL) {
                log.append(" [NTK(T)] ");
            }
            return true;
        } else if (!prePendingHashKeys.remove(Long.valueOf(hashKey))) {
            if (TT.c.lDL) {
                log.append(" [PPTK(F)] ");
            }
            fixatedHashKeys.remove(Long.valueOf(hashKey));
            return false;
        }
        pendingHitIndexes.put(Integer.valueOf(hitIndex), Long.valueOf(hashKey));
        if (TT.c.pSM) {
            LoggerUtil.info("NTL: pending tiny key is waiting to be fixed (Stage2), hash key: " + hashKey + " hit index: " + hitIndex);
        }

        if (TT.c.lDL) {
            log.append(" [PPTK(T)] ");
        }
        return true;
    }

    private static void fixTinyKey(int hitIndex, long hashKey) {
        // A slot already holding a real token is kept; an empty or INVALID slot takes whatever the
        // map holds for the hash.
        if (tinyLinks[hitIndex] != null && tinyLinks[hitIndex] != PathToken.INVALID) {
            return;
        }
        PathToken tinyLink = (PathToken) tinyKeysMap.get(Long.valueOf(hashKey));

        tinyLinks[hitIndex] = tinyLink;
        // After this, the hash is gone from the map, so lookups for it depend on the array slot.
        tinyKeysMap.remove(Long.valueOf(hashKey));
        if (TT.c.pSM) {
            LoggerUtil.info("NTL: tiny key was fixed (Stage3). HashKey:" + hashKey + ", hitIndex: " + hitIndex);
        }
    }
}
