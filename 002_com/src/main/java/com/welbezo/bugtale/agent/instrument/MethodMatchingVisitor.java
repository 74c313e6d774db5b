package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.methodhash.OpcodeHash;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.methodhash.MethodHash;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodMatchingVisitor extends ClassVisitor {

    private final String methodName;
    private final String descriptor;
    private final OpcodeHash insnHash;
    private final OpcodeHash firstInvokeHash;
    private final OpcodeHash secondInvokeHash;
    private final int expectedCount;
    private final boolean matchAll;
    private final ParseResult result;

    public MethodMatchingVisitor(String methodName, String descriptor, OpcodeHash insnHash, OpcodeHash firstInvokeHash, int expectedCount, OpcodeHash secondInvokeHash, boolean matchAll, ParseResult result) {
        super(589824);
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.insnHash = insnHash;
        this.firstInvokeHash = firstInvokeHash;
        this.secondInvokeHash = secondInvokeHash;
        this.expectedCount = expectedCount;
        this.matchAll = matchAll;
        this.result = result;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        OpcodeHash insn = insnHash;
        OpcodeHash firstInvoke = firstInvokeHash;
        OpcodeHash secondInvoke = secondInvokeHash;
        if (!name.equals(methodName) || !desc.equals(descriptor)) {
            if (!matchAll) {
                return null;
            }
            insn = null;
            firstInvoke = null;
            secondInvoke = null;
        }
        MethodHash mh;
        mh = new MethodHash();
        mh.name = name;
        mh.descriptor = desc;
        mh.hashValue = -1;
        if (result.methodsHashes != null) {
            result.methodsHashes.add(mh);
        }
        return new OpcodeMatcher(insn, firstInvoke, expectedCount, secondInvoke, result, mh);
    }
}
