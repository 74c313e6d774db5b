/*
 * Describes a frame holder class for code generation. Its internal name is the PUTFIELD owner,
 * fieldPrefix plus an offset names a field of type descriptor, loadOpcode reads the source local,
 * and limit caps how many fields FrameValue.allocate hands out.
 */
package com.welbezo.bugtale.agent.instrument;

public final class FrameType {

    public final String name;
    final String descriptor;
    public final String signature;
    public final String ownerDescriptor;
    final String fieldPrefix;
    final int loadOpcode;
    int limit;

    public FrameType(String name, String descriptor, String signature, String ownerDescriptor, String fieldPrefix, int loadOpcode, int limit) {
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.ownerDescriptor = ownerDescriptor;
        this.fieldPrefix = fieldPrefix;
        this.loadOpcode = loadOpcode;
        this.limit = limit;
    }

}
