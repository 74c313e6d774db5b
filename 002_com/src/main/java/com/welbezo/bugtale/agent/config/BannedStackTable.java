/*
 * Keeps banned stack hashes in one fixed 1024-slot open-addressed table, where 0L marks an empty
 * slot. Banning, unbanning and lookup all walk the same 16-probe sequence from probeSlot.
 * updateBannedStacks removes hashes before it adds them, and a hash that finds no free or matching
 * slot in its 16 probes is logged and left out.
 */
package com.welbezo.bugtale.agent.config;

import com.welbezo.bugtale.agent.LoggerUtil;

public class BannedStackTable {

    private static long[] bannedHashes = new long[1024];

    /**
     * Because removal runs first, a hash that appears in both lists ends up banned.
     */
    public static void updateBannedStacks(
            long[] bannedHashesToAdd,
            long[] bannedHashesToRemove,
            int frameCount
    ) {
        // Unban the required hashes
        unbanStackHashes(bannedHashesToRemove);

        // Ban new hashes
        banStackHashes(bannedHashesToAdd, frameCount);

    }

    /**
     * frameCount only appears in the log line, and the table stores no expiry time.
     */
    private static void banStackHashes(long[] stackHashes, int frameCount) {
        if(stackHashes == null || stackHashes.length == 0) {
            return;
        }

        for (int i = 0; i < stackHashes.length; i++) {
            long hash = stackHashes[i];
            int attempts = 0;

            while (attempts < 16) {
                int slot = probeSlot(hash, attempts);
                long existing = bannedHashes[slot];

                if (existing == hash) {
                    break; // already banned
                } else if (existing == 0L) {
                    bannedHashes[slot] = hash;
                    LoggerUtil.info("BST: Banned StackHash: " + hash + " from FFL for " + frameCount + " minutes, at: " + slot);
                    break;
                }

                attempts++;
            }

            // attempts reaches 16 only when no probe broke out of the loop, meaning all 16 slots
            // held other hashes.
            if(attempts == 16) {
                LoggerUtil.warn("BST: Exhausted attempts to blacklist stack hash: " + hash);
            }
        }
    }

    // Unban hashes from the bannedHashes table
    private static void unbanStackHashes(long[] stackHashes) {
        if(stackHashes == null || stackHashes.length == 0) {
            return;
        }

        for (int i = 0; i < stackHashes.length; i++) {
            long hash = stackHashes[i];
            int attempts = 0;

            while (attempts < 16) {
                int slot = probeSlot(hash, attempts);
                long existing = bannedHashes[slot];

                if (existing == hash) {
                    bannedHashes[slot] = 0L;
                    break;
                }

                attempts++;
            }

            if(attempts == 16) {
                LoggerUtil.warn("BST: Exhausted MAX_RETRY_ATTEMPTS while trying to remove " +
                        "stack hash: " + hash);
            }
        }

    }

    public static boolean isBanned(long stackHash) {
        // All 16 slots are checked without stopping at an empty one, so a hash stored past a slot
        // that was later cleared is still found.
        for (int i = 0; i < 16; i++) {
            int slot = probeSlot(stackHash, i);
            long slotValue = bannedHashes[slot];
            if (slotValue == stackHash) return true;
        }

        return false;
    }

    // Linear probing over the 1024-entry table
    private static int probeSlot(long hash, int probeOffset) {
        // Bits 1 to 10 of the hash pick the home slot. For example, hash 0x806 gives 0x403 & 0x3ff
        // = 3 and probe 2 lands on slot 5, while the mask wraps slot 1023 plus 1 back to 0.
        int base = (int) (hash >>> 1) & 0x3ff;
        return ((base + probeOffset) & 0x3ff);
    }
}
