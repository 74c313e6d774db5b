/*
 * Bundles the inputs for one hash lookup: the target class and method, up to three opcode records,
 * an instruction index and optional class bytes. The constructor always creates the primary
 * OpcodeHash. It creates the secondary record only when secondaryOccurrences is positive, and the
 * tertiary only when collectTertiary is set. Callers add string and long parameters through the
 * add methods, which drop values silently when the record is absent. RuntimeHashParser packs the
 * lists before it parses, so parameters must be added before that call.
 */
package com.welbezo.bugtale.agent.methodhash;

/**
 * MethodHashRequest - Encapsulates all parameters needed for locating a method's
 * instruction in class bytecode.
 */
public class MethodHashRequest {

    private final Class clazz;
    private final String methodName;
    private final String descriptor;
    private final boolean collectMethodHashes;
    private final OpcodeHash primaryHash;
    /**
     * Null unless secondaryOccurrences was positive; for example, 0 leaves no secondary record,
     * and the parser then skips packing it.
     */
    private final OpcodeHash secondaryHash;
    /**
     * Null unless collectTertiary was set; when present, its occurrence count is always 1.
     */
    private final OpcodeHash tertiaryHash;
    private final int insnIndex;
    /**
     * May be null or empty; RuntimeHashParser then reads the class file from the class's
     * resources.
     */
    private final byte[] classBytes;

    public MethodHashRequest(
            Class clazz,
            String methodName,
            String methodDescriptor,
            int primaryOccurrences,
            int primaryOpcode,
            int primarySize,
            int secondaryOccurrences,
            int secondaryOpcode,
            int secondarySize,
            int insnIndex,
            boolean collectTertiary,
            int tertiaryOpcode,
            int tertiarySize,
            boolean collectMethodHashes,
            byte[] classBytes) {

        this.clazz = clazz;
        this.methodName = methodName;
        this.descriptor = methodDescriptor;
        this.primaryHash = new OpcodeHash(primaryOccurrences, primaryOpcode, primarySize);

        if (secondaryOccurrences > 0) {
            this.secondaryHash = new OpcodeHash(secondaryOccurrences, secondaryOpcode, secondarySize);
        } else {
            this.secondaryHash = null;
        }

        if (collectTertiary) {
            this.tertiaryHash = new OpcodeHash(1, tertiaryOpcode, tertiarySize);
        } else {
            this.tertiaryHash = null;
        }

        this.insnIndex = insnIndex;
        this.collectMethodHashes = collectMethodHashes;
        this.classBytes = classBytes;
    }

    /**
     * Getters are package-private, so only classes in this package read the request back.
     */
    final Class getClazz() {
        return clazz;
    }

    final String getMethodName() {
        return methodName;
    }

    final String getDescriptor() {
        return descriptor;
    }

    final OpcodeHash getPrimaryHash() {
        return primaryHash;
    }

    final OpcodeHash getSecondaryHash() {
        return secondaryHash;
    }

    final OpcodeHash getTertiaryHash() {
        return tertiaryHash;
    }

    final int getInsnIndex() {
        return insnIndex;
    }

    final boolean isCollectMethodHashes() {
        return collectMethodHashes;
    }

    final byte[] getClassBytes() {
        return classBytes;
    }

    /**
     * No null check is needed: the primary record is always created by the constructor.
     */
    public void addPrimaryString(String s) {
        primaryHash.stringParams().add(s);
    }

    public void addSecondaryString(String s) {
        if (secondaryHash != null) {
            secondaryHash.stringParams().add(s);
        }
    }

    public void addTertiaryString(String s) {
        if (tertiaryHash != null) {
            tertiaryHash.stringParams().add(s);
        }
    }

    public void addPrimaryPrimitive(long v) {
        primaryHash.primitiveParams().add(v);
    }

    public void addSecondaryPrimitive(long v) {
        if (secondaryHash != null) {
            secondaryHash.primitiveParams().add(v);
        }
    }

    public void addTertiaryPrimitive(long v) {
        if (tertiaryHash != null) {
            tertiaryHash.primitiveParams().add(v);
        }
    }
}
