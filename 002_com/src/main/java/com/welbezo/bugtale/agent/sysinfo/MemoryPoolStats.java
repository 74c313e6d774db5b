/*
 * Builds one string describing the JVM's memory pools. Entries are joined by '@', and each holds
 * the name, the init, used, committed and max byte counts, and the pool type, separated by '|'.
 */
package com.welbezo.bugtale.agent.sysinfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

/**
 * <h1>MemoryPoolStats</h1>
 * <p>
 * This class is able to grab the memory pool statistics.
 */
public class MemoryPoolStats {

    /**
     * Get the memory pool stats.
     * @return Memory pool stats as a string of the form [NAME|INIT|USED|COMMITTED|MAX|MEMORY_POOL_TYPE]
     */
    public static String describeMemoryPools() {
        try {
            StringBuilder memoryPoolString = new StringBuilder();
            List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();

            for (MemoryPoolMXBean memoryPool : memoryPools) {
                MemoryUsage usage = memoryPool.getUsage();
                // getUsage returns null for a pool that is no longer valid, so such pools are left
                // out and get no separator.
                if (usage == null) {
                    continue;
                }

                // The separator goes only between entries; for example, two pools give
                // 'A|...@B|...'.
                if (memoryPoolString.length() > 0) {
                    memoryPoolString.append("@");
                }

                String memoryPoolType = "";
                // HEAP and NON_HEAP map to their own names, and any other type prints UNKNOWN.
                switch (memoryPool.getType()) {
                    case HEAP:
                        memoryPoolType = "HEAP";
                        break;
                    case NON_HEAP:
                        memoryPoolType = "NON_HEAP";
                        break;
                    default:
                        memoryPoolType = "UNKNOWN";
                        break;
                }

                // NAME|INIT|USED|COMMITTED|MAX|MEMORY_POOL_TYPE
                memoryPoolString.append(memoryPool.getName());
                memoryPoolString.append("|").append(usage.getInit());
                memoryPoolString.append("|").append(usage.getUsed());
                memoryPoolString.append("|").append(usage.getCommitted());
                // getMax is -1 when the pool has no defined maximum, and init can also be -1.
                memoryPoolString.append("|").append(usage.getMax());
                memoryPoolString.append("|").append(memoryPoolType);
            }

            return (memoryPoolString.toString());
        } catch (Exception e) {
            // Any failure yields null, while an empty pool list yields an empty string.
            return (null);
        }
    }
}
