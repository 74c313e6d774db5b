package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.methodhash.OpcodeHash;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.methodhash.MethodHash;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

final class OpcodeMatcher extends MethodVisitor {

    private static final String[] NO_STRINGS = new String[0];
    private static final long[] NO_LONGS = new long[0];

    private final OpcodeHash insnHash;
    private final OpcodeHash firstInvokeHash;
    private final OpcodeHash secondInvokeHash;
    private final int expectedCount;
    private final ParseResult result;
    private final MethodHash methodHash;
    private int insnIndex;
    private int size;
    private int matchedIndex;
    private boolean armed;
    private boolean finished;
    private boolean firstInvokesMatched;
    private int firstInvokeCount;
    private int insnMatchCount;
    private int lastOpcode;

    public OpcodeMatcher(OpcodeHash insnHash, OpcodeHash firstInvokeHash, int expectedCount, OpcodeHash secondInvokeHash, ParseResult result, MethodHash methodHash) {
        super(589824);
        this.insnHash = insnHash;
        this.firstInvokeHash = firstInvokeHash;
        this.secondInvokeHash = secondInvokeHash;
        this.expectedCount = expectedCount;
        this.result = result;
        this.methodHash = methodHash;
        insnIndex = 0;
        size = 0;
        matchedIndex = -1;
        armed = false;
        finished = insnHash == null || insnHash.numOccurrences() == 0;
        firstInvokesMatched = firstInvokeHash == null || firstInvokeHash.numOccurrences() == 0;
        firstInvokeCount = 0;
        insnMatchCount = 0;
        lastOpcode = 0;
    }

    @Override
    public final void visitInsn(int opcode) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInsn(opcode, NO_STRINGS, NO_LONGS);
    }

    @Override
    public final void visitIntInsn(int opcode, int operand) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInsn(opcode, NO_STRINGS, new long[]{(long) operand});
    }

    @Override
    public final void visitInvokeDynamicInsn(String name, String descriptor, Handle bsm, Object... bsmArgs) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInvoke(186, null, null, null);
        checkInsn(186, NO_STRINGS, NO_LONGS);
    }

    @Override
    public final void visitLdcInsn(Object value) {
        if (!armed) {
            return;
        }
        armed = false;
        if (value instanceof Integer) {
            checkInsn(18, NO_STRINGS, new long[]{((Integer) value).longValue()});
        } else if (value instanceof Float) {
            checkInsn(18, NO_STRINGS, new long[]{Float.floatToRawIntBits(((Float) value).floatValue())});
        } else if (value instanceof Long) {
            checkInsn(18, NO_STRINGS, new long[]{((Long) value).longValue()});
        } else if (value instanceof Double) {
            checkInsn(18, NO_STRINGS, new long[]{Double.doubleToRawLongBits(((Double) value).doubleValue())});
        } else if (value instanceof String) {
            checkInsn(18, new String[]{(String) value}, NO_LONGS);
        }
    }

    @Override
    public final void visitTypeInsn(int opcode, String type) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInsn(opcode, new String[]{type}, NO_LONGS);
    }

    @Override
    public final void visitVarInsn(int opcode, int varIndex) {
        if (!armed) {
            return;
        }
        armed = false;
        if (lastOpcode != opcode) {
            checkInsn(lastOpcode, NO_STRINGS, NO_LONGS);
            return;
        }
        checkInsn(opcode, NO_STRINGS, new long[]{(long) varIndex});
    }

    @Override
    public final void visitMultiANewArrayInsn(String descriptor, int dimensions) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInsn(197, new String[]{descriptor}, new long[]{(long) dimensions});
    }

    @Override
    public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInsn(opcode, new String[]{owner, name, descriptor}, NO_LONGS);
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (!armed) {
            return;
        }
        armed = false;
        checkInvoke(opcode, owner, name, descriptor);
        checkInsn(opcode, new String[]{owner, name, descriptor}, NO_LONGS);
    }

    private void checkInvoke(int opcode, String owner, String name, String descriptor) {
        if (finished) {
            return;
        }
        if (!firstInvokesMatched) {
            if (matchesHash(opcode, firstInvokeHash, owner, name, descriptor)) {
                firstInvokeCount++;
                if (firstInvokeHash.numOccurrences() == firstInvokeCount) {
                    firstInvokesMatched = true;
                    return;
                }
            }
        } else if (matchesHash(opcode, secondInvokeHash, owner, name, descriptor)) {
            if (insnMatchCount != expectedCount) {
                LoggerUtil.info(new StringBuilder("RLC (RT Parser): (between invocations) num occurrences is different: ").append(insnMatchCount).append(", while expected ").append(expectedCount).toString());
                matchedIndex = -1;
            }
            finished = true;
        }
    }

    private static boolean matchesHash(int opcode, OpcodeHash hash, String owner, String name, String descriptor) {
        String[] op;
        if (hash != null && hash.opcode() == opcode) {
            op = hash.stringParamsArray();
            if (opcode == 186 || (owner.equals(op[0]) && name.equals(op[1]) && descriptor.equals(op[2]))) {
                return true;
            }
        }
        return false;
    }

    private void checkInsn(int opcode, String[] strings, long[] longs) {
        if (finished || !firstInvokesMatched) {
            return;
        }
        if (opcode != insnHash.opcode()) {
            return;
        }
        String[] expectedStrings = insnHash.stringParamsArray();
        long[] expectedLongs = insnHash.primitiveParamsArray();
        if (strings.length != expectedStrings.length) {
            return;
        }
        if (longs.length != expectedLongs.length) {
            return;
        }
        for (int i = 0; i < longs.length; i++) {
            if (longs[i] != expectedLongs[i]) {
                return;
            }
        }
        for (int i = 0; i < strings.length; i++) {
            if (!strings[i].equals(expectedStrings[i])) {
                return;
            }
        }
        insnMatchCount++;
        if (insnHash.numOccurrences() == insnMatchCount) {
            matchedIndex = insnIndex - 1;
        }
    }

    @Override
    public final void visitCodeLength(int size) {
        this.size = size;
    }

    @Override
    public final void visitPreInsn(int opcode, int operand) {
        insnIndex++;
        lastOpcode = 0;
        if (insnHash != null) {
            armed = !finished ? (insnHash.opcode() == opcode || (insnHash.opcode() == 18 && (opcode == 19 || opcode == 20)) || (firstInvokeHash != null && firstInvokeHash.opcode() == opcode) || (secondInvokeHash != null && secondInvokeHash.opcode() == opcode)) : false;
            lastOpcode = opcode;
        }
    }

    @Override
    public final void visitEnd() {
        // instruction count in the high bits, code length in the low 16 bits
        methodHash.hashValue = (insnIndex << 16) | size;
        if (insnHash != null) {
            if (finished && matchedIndex == -1) {
                LoggerUtil.info("RLC (RT Parser): the instruction or the invocation instructions were not found");
            }
            if (secondInvokeHash == null && insnMatchCount != expectedCount) {
                matchedIndex = -1;
                LoggerUtil.info(new StringBuilder("RLC (RT Parser): num occurrences is different: ").append(insnMatchCount).append(", while expected ").append(expectedCount).toString());
            }
            result.originalInsnIndex = matchedIndex;
        }
    }
}
