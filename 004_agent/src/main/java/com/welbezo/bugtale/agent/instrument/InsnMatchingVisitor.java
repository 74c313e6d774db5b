/*
 * Scans one method's instructions for a target instruction, identified by opcode and by its string
 * and numeric operands. It records the target's zero-based index and a size hash for the method.
 * The search can be bounded: it starts only after firstHash's invocation has been seen its
 * required number of times, and it stops at the first invocation matching secondHash. visitPreInsn
 * must run before each instruction's typed callback. It counts the instruction and arms
 * pendingMatch only for opcodes of interest, so a typed callback does work only when armed.
 * visitEnd writes the hash into methodHash and, when there is a target, the index or -1 into
 * result.originalInsnIndex.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.methodhash.OpcodeHash;
import com.welbezo.bugtale.agent.methodhash.MethodHash;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

final class InsnMatchingVisitor extends MethodVisitor {
	
    /**
     * Shared zero-length operand arrays, used where an instruction has no string or numeric
     * operands; matchInsn compares their length with the target's.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final long[] EMPTY_LONGS = new long[0];
    private final OpcodeHash targetHash;
    private final OpcodeHash firstHash;
    private final OpcodeHash secondHash;
    private final int expectedCount;
    private final ParseResult result;
    private final MethodHash methodHash;
    /**
     * Number of instructions seen through visitPreInsn, so the current instruction's zero-based
     * index is insnCount - 1.
     */
    private int insnCount;
    private int size;
    /**
     * Index of the match whose count equals targetHash.numOccurrences(), or -1 when there is none
     * or a count check fails.
     */
    private int foundIndex;
    /**
     * Set by visitPreInsn for the next instruction and cleared by its first typed callback, so
     * each instruction is matched at most once.
     */
    private boolean pendingMatch;
    /**
     * Becomes true once a secondHash invocation ends the search. After that, matchInsn and
     * matchInvoke ignore every instruction.
     */
    private boolean matchDone;
    private boolean prefixDone;
    private int prefixCount;
    private int matchCount;
    /**
     * Raw opcode reported by visitPreInsn for an armed instruction, and 0 otherwise.
     */
    private int lastOpcode;

    public InsnMatchingVisitor(OpcodeHash targetHash, OpcodeHash firstHash, int expectedCount, OpcodeHash secondHash, ParseResult result, MethodHash methodHash) {
        super(458752);
        this.targetHash = targetHash;
        this.firstHash = firstHash;
        this.secondHash = secondHash;
        this.expectedCount = expectedCount;
        this.result = result;
        this.methodHash = methodHash;
        insnCount = 0;
        size = 0;
        foundIndex = -1;
        pendingMatch = false;
        // A hash with zero occurrences counts as absent. An empty target disables matching from
        // the start, and an empty prefix lets matching begin at the first instruction.
        matchDone = (targetHash == null || targetHash.numOccurrences() == 0);
        prefixDone = (firstHash == null || firstHash.numOccurrences() == 0);
        prefixCount = 0;
        matchCount = 0;
        lastOpcode = 0;
    }

    @Override
    public final void visitInsn(int opcode) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;
        matchInsn(opcode, EMPTY_STRINGS, EMPTY_LONGS);
    }

    @Override
    public final void visitIntInsn(int opcode, int n) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;
        matchInsn(opcode, EMPTY_STRINGS, new long[]{ (long) n });
    }

    @Override
    public final void visitInvokeDynamicInsn(String s1, String s2, Handle handle, Object... args) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;

        int opcode = Opcodes.INVOKEDYNAMIC;
        // This opcode passes no owner, name or desc, and matchHash skips the string comparison for
        // it, so the nulls are not dereferenced.
        matchInvoke(opcode, null, null, null);
        // The call is first tested as a prefix or end marker, then as the target. A call that ends
        // the search is not counted, because matchDone is already set. A call that completes the
        // prefix can itself count as the target.
        matchInsn(opcode, EMPTY_STRINGS, EMPTY_LONGS);
    }

    @Override
    public final void visitLdcInsn(Object value) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;

        // Numeric constants are compared as longs: floats by their raw int bits, doubles by their
        // raw long bits. Other constant kinds reach no matchInsn call and so never match.
        if (value instanceof Integer) {
            matchInsn(Opcodes.LDC, EMPTY_STRINGS, new long[]{ (long) ((Integer) value).intValue() });
        } else {
            if (value instanceof Float) {
                matchInsn(Opcodes.LDC, EMPTY_STRINGS, new long[]{ (long) Float.floatToRawIntBits(((Float) value).floatValue()) });
            } else {
                if (value instanceof Long) {
                    matchInsn(Opcodes.LDC, EMPTY_STRINGS, new long[]{ ((Long) value).longValue() });
                } else {
                    if (value instanceof Double) {
                        matchInsn(Opcodes.LDC, EMPTY_STRINGS, new long[]{ Double.doubleToRawLongBits(((Double) value).doubleValue()) });
                    } else {
                        if (value instanceof String) {
                            matchInsn(Opcodes.LDC, new String[]{ (String) value }, EMPTY_LONGS);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void visitTypeInsn(int opcode, String type) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;
        matchInsn(opcode, new String[]{ type }, EMPTY_LONGS);
    }

    @Override
    public final void visitVarInsn(int opcode, int var) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;

        // a short form such as ALOAD_0 arrives here as ALOAD; match it by its raw opcode
        if (lastOpcode != opcode) {
            // Only the opcode is compared in this case; the local index operand is not.
            matchInsn(lastOpcode, EMPTY_STRINGS, EMPTY_LONGS);
        } else {
            matchInsn(opcode, EMPTY_STRINGS, new long[]{ (long) var });
        }
    }

    @Override
    public final void visitMultiANewArrayInsn(String type, int n) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;
        matchInsn(Opcodes.MULTIANEWARRAY, new String[]{ type }, new long[]{ (long) n });
    }

    @Override
    public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;
        matchInsn(opcode, new String[]{ owner, name, desc }, EMPTY_LONGS);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (!pendingMatch) {
            return;
        }

        pendingMatch = false;

        matchInvoke(opcode, owner, name, desc);
        matchInsn(opcode, new String[]{ owner, name, desc }, EMPTY_LONGS);
    }

    /**
     * While the prefix is incomplete, it counts firstHash matches and returns. For example, a
     * firstHash with 2 occurrences needs two matching calls before target matching starts. Once
     * the prefix is complete, the first secondHash match ends the search. If matchCount then
     * differs from expectedCount, the found index is discarded. With a null secondHash, no call
     * ends the search.
     */
    private void matchInvoke(int opcode, String owner, String name, String desc) {
        if (matchDone) {
            return;
        }

        if (!prefixDone) {
            if (matchHash(opcode, firstHash, owner, name, desc)) {
                prefixCount++;

                if (firstHash.numOccurrences() == prefixCount) {
                    prefixDone = true;
                }
            }

            return;
        }

        if (!matchHash(opcode, secondHash, owner, name, desc)) {
            return;
        }

        if (matchCount != expectedCount) {
            LoggerUtil.info(new StringBuilder().append("RLC (RT Parser): (between invocations) num occurrences is different: ").append(matchCount).append(", while expected ").append(expectedCount).toString());
            foundIndex = -1;
        }

        matchDone = true;
    }

    /**
     * A null hash never matches. For any opcode other than invokedynamic, owner, name and desc
     * must equal the hash's first three string params.
     */
    private static boolean matchHash(int opcode, OpcodeHash hash, String owner, String name, String desc) {
        if (hash == null || hash.opcode() != opcode) {
            return false;
        }

        String[] params = hash.stringParamsArray();
        if (opcode != Opcodes.INVOKEDYNAMIC && (!owner.equals(params[0]) || !name.equals(params[1]) || !desc.equals(params[2]))) {
            return false;
        }

        return true;
    }

    /**
     * targetHash is non-null here, because matchDone starts true when it is null. Operand counts
     * and values must match exactly. For example, with numOccurrences 3 the third match sets
     * foundIndex; later matches still raise matchCount but leave foundIndex unchanged.
     */
    private void matchInsn(int opcode, String[] stringParams, long[] primitiveParams) {
        if (matchDone || !prefixDone) {
            return;
        }

        if (opcode != targetHash.opcode()) {
            return;
        }

        String[] targetStrings = targetHash.stringParamsArray();
        long[] targetLongs = targetHash.primitiveParamsArray();
        
        if (stringParams.length != targetStrings.length) {
            return;
        }

        if (primitiveParams.length != targetLongs.length) {
            return;
        }

        for (int memIndex = 0; memIndex < primitiveParams.length; memIndex++) {
            if (primitiveParams[memIndex] != targetLongs[memIndex]) {
                return;
            }
        }

        for (int memIndex = 0; memIndex < stringParams.length; memIndex++) {
            if (!stringParams[memIndex].equals(targetStrings[memIndex])) {
                return;
            }
        }

        matchCount++;

        if (targetHash.numOccurrences() == matchCount) {
            // insnCount already includes the current instruction, which is why 1 is subtracted.
            foundIndex = insnCount - 1;
        }
    }

    @Override
    public final void visitCodeLength(int n) {
        size = n;
    }

    @Override
    public final void visitPreInsn(int opcode, int index) {
        // The count is kept even when targetHash is null, so methods that are only hashed still
        // get an instruction count.
        insnCount++;
        lastOpcode = 0;

        if (targetHash == null) {
            return;
        }

        // LDC_W (19) and LDC2_W (20) are reported to visitLdcInsn and matched as LDC
        pendingMatch = ((!matchDone) && ((targetHash.opcode() == opcode) || ((targetHash.opcode() == Opcodes.LDC) && ((opcode == 19) || (opcode == 20))) || ((firstHash != null) && (firstHash.opcode() == opcode)) || ((secondHash != null) && (secondHash.opcode() == opcode))));
        lastOpcode = opcode;
    }

    @Override
    public final void visitEnd() {
        // instruction count in the high bits, code length in the low 16 bits
        methodHash.hashValue = insnCount << 16 | size;

        if (targetHash == null) {
            return;
        }

        // This case covers a search ended by the end marker before the target's required
        // occurrence, a count mismatch found between invocations, and a target with zero
        // occurrences.
        if (matchDone && foundIndex == -1) {
            LoggerUtil.info("RLC (RT Parser): the instruction or the invocation instructions were not found");
        }

        // Without an end marker, the occurrence count is checked over the whole method, and a
        // mismatch clears any found index.
        if (secondHash == null && matchCount != expectedCount) {
            foundIndex = -1;
            LoggerUtil.info(new StringBuilder().append("RLC (RT Parser): num occurrences is different: ").append(matchCount).append(", while expected ").append(expectedCount).toString());
        }

        // Reached only when a target exists, so result is not written for methods that are only
        // hashed.
        result.originalInsnIndex = foundIndex;
    }
}
