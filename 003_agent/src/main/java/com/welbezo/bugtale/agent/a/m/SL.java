/*
 * Runs an ASM ClassReader over a class's bytes with a MethodMatchVisitor built from a method name,
 * descriptor and flag, then copies the integers in the visitor's matches set into an array.
 */
package com.welbezo.bugtale.agent.a.m;

import com.welbezo.bugtale.agent.instrument.MethodMatchVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.Set;

public class SL {

    public SL() {
    }

    public static int[] collectLines(byte[] classBytes, String methodName,
                                     String methodDesc, boolean useDesc) {
        // Null or empty input returns null rather than an empty array.
        if (classBytes == null || classBytes.length == 0) {
            return null;
        }
        ClassReader reader = new ClassReader(classBytes);
        MethodMatchVisitor visitor = new MethodMatchVisitor(methodName, methodDesc, useDesc);
        reader.accept(visitor, 0);
        MethodMatchVisitor methodMatchVisitor = visitor;
        // Array order follows the set's iteration order.
        int[] lines = new int[visitor.matches.size()];
        int idx = 0;
        for (Integer v : (Set<Integer>) methodMatchVisitor.matches) {
            lines[idx++] = v;
        }
        return lines;
    }
}
