/*
 * Visits a class and attaches an InsnMatchingVisitor, carrying the search hashes, to the method
 * whose name and descriptor both match. With trackAll set, every other method is visited too, but
 * with null hashes, so only its size hash is recorded; without trackAll, other methods are
 * skipped. Each visited method adds a MethodHash to result.methodsHashes when that list is
 * non-null.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.m.I$OpcodeHash;
import com.welbezo.bugtale.agent.a.m.MethodHash;
import com.welbezo.bugtale.agent.a.m.R;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class MethodMatchingVisitor extends ClassVisitor {
	   
    private final String methodName;
    private final String expectedDesc;
    private final I$OpcodeHash targetHash;
    private final I$OpcodeHash firstHash;
    private final I$OpcodeHash secondHash;
    private final int expectedCount;
    private final R result;
    private final boolean trackAll;

    public MethodMatchingVisitor(String methodName, String methodDesc, I$OpcodeHash targetHash, I$OpcodeHash firstHash, int expectedCount, I$OpcodeHash secondHash, boolean trackAll, R result) {
        super(458752);
        this.methodName = methodName;
        this.expectedDesc = methodDesc;
        this.targetHash = targetHash;
        this.firstHash = firstHash;
        this.expectedCount = expectedCount;
        this.secondHash = secondHash;
        this.trackAll = trackAll;
        this.result = result;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        I$OpcodeHash localTarget = targetHash;
        I$OpcodeHash localFirst = firstHash;
        I$OpcodeHash localSecond = secondHash;

        // Name and descriptor are compared together, so overloads of the same name are told apart.
        if (!name.equals(methodName) || !desc.equals(expectedDesc)) {
            if (!trackAll) {
                // Returning null tells ASM's ClassReader not to visit this method's code.
                return null;
            }

            // other methods are only hashed, not searched
            localTarget = null;
            localFirst = null;
            localSecond = null;
        }

        MethodHash methodHash = new MethodHash();
        methodHash.name = name;
        methodHash.desc = desc;
        // hashValue is filled in later by the instruction visitor's visitEnd.
        methodHash.sizeInfo = -1;
        if (result.methodsHashes != null) {
            result.methodsHashes.add(methodHash);
        }
        
        // expectedCount is passed on for hash-only methods as well; it is not consulted there,
        // because their target is null.
        return new InsnMatchingVisitor(localTarget, localFirst, expectedCount, localSecond, result, methodHash);
    }
}
