/*
 * Returns the logical checksum of a class, falling back to a raw-byte MD5 only when the logical
 * checksum fails and comes back empty.
 */
package com.welbezo.bugtale.agent.a.c;

public class Checksums {

    public static String checksum(String str, byte[] bytes) {
        String s = LogicalChecksummer.instance.checksum(str, bytes);
        if (s.isEmpty()) {
            s = physicalChecksum(str, bytes);
        }
        return s;
    }

    public static String physicalChecksum(String str, byte[] bytes) {
        return PhysicalChecksummer.instance.checksum(str, bytes);
    }
}
