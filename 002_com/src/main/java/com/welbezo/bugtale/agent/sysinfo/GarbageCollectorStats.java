/*
 * Builds one string describing the JVM's valid garbage collectors. Entries are joined by '@', and
 * each holds the name, collection count, collection time and comma-joined memory pool names,
 * separated by '|'.
 */
package com.welbezo.bugtale.agent.sysinfo;

import com.welbezo.bugtale.agent.StringUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * <h1>GarbageCollectorStats</h1>
 * <p>
 * This class is able to grab the garbage collector statistics.
 */
public class GarbageCollectorStats {

    /**
     * Get the garbage collector stats.
     * @return Garbage collector stats as a string of the form [NAME|COLLECTION_COUNT|COLLECTION_TIME|MEMORY_POOL_STRING]
     */
    public static String describeGarbageCollectors() {

        try {

            StringBuilder garbageCollectorStrings = new StringBuilder();
            List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean garbageCollector : garbageCollectors) {
                // Invalid collectors are dropped before any separator is written.
                if (!garbageCollector.isValid()) {
                    continue;
                }

                // The '@' goes before each entry except the first, so there is no leading or
                // trailing separator.
                if (garbageCollectorStrings.length() > 0) {
                    garbageCollectorStrings.append("@");
                }

                String memoryPools = StringUtil.join(",", garbageCollector.getMemoryPoolNames());

                // NAME|COLLECTION_COUNT|COLLECTION_TIME|MEMORY_POOL_STRING
                garbageCollectorStrings.append(garbageCollector.getName());
                // getCollectionCount and getCollectionTime return -1 when the collector does not
                // report them.
                garbageCollectorStrings.append("|").append(garbageCollector.getCollectionCount());
                garbageCollectorStrings.append("|").append(garbageCollector.getCollectionTime());
                garbageCollectorStrings.append("|").append(memoryPools);
            }

            return (garbageCollectorStrings.toString());
        } catch (Exception exception) {
            // Any failure yields null, while having no valid collectors yields an empty string.
            return null;
        }
    }
}
