/*
 * Counts visits per frame id in a shared ConcurrentHashMap and logs the counts as a table sorted
 * by count.
 */
package com.welbezo.bugtale.agent.stacktrace;

import com.welbezo.bugtale.agent.LoggerUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrameStats {
    private static final String title = String.format("%-12s Count", "FrameId");
    public static ConcurrentHashMap frameStats = new ConcurrentHashMap<Integer, Long>();

    public static void incrementFrameCount(int frameId) {
        Long count = (Long) frameStats.get(frameId);
        // The first visit stores 1, and each later visit stores the previous count plus one.
        count = (count == null) ? 1 : ++count;
        frameStats.put(frameId, count);
    }

    public static void printFrameCounts() {
        // Entries are copied into a list so they can be sorted without changing the map, and the
        // comparator puts higher counts first.
        List<Map.Entry> sortedFrames = new LinkedList<Map.Entry>(frameStats.entrySet());
        Collections.sort(sortedFrames, new Comparator<Map.Entry>() {
            public final int compare(Map.Entry o1, Map.Entry o2) {
                return ((Long)o2.getValue()).compareTo((Long)o1.getValue());
            }
        });

        LoggerUtil.info("Frame visit statistics:");
        LoggerUtil.info(title);
        for (Map.Entry<Integer, Long> item : sortedFrames) {
            // Ids are left-aligned in 12 columns to line up with the header.
            String entry = String.format("%-12s %d", item.getKey(), item.getValue());
            LoggerUtil.info(entry);
        }
    }
}
