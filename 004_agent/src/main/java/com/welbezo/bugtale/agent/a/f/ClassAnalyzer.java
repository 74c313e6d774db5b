/*
 * Parses a class file with ASM and returns, as an int array, the integers that MethodFinderVisitor
 * collects for the given method name, descriptor and instance flag.
 */
package com.welbezo.bugtale.agent.a.f;

import com.welbezo.bugtale.agent.instrument.MethodFinderVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public class ClassAnalyzer
{
    public static int[] collectLines(final byte[] classfileBuffer, final String methodName, final String methodDesc, final boolean isInstanceMethod) {
        // Null or empty input yields null, not an empty array.
        if (classfileBuffer == null || classfileBuffer.length == 0) {
            return null;
        }
        final ClassReader reader = new ClassReader(classfileBuffer);
        final MethodFinderVisitor visitor = new MethodFinderVisitor(methodName, methodDesc, isInstanceMethod);
        reader.accept(visitor, 0);
        // Keeps the visitor's list order; with no matches the result is an empty array, distinct
        // from the null above.
        final int[] matches = new int[visitor.matches.size()];
        for (int i = 0; i < matches.length; ++i) {
            matches[i] = (Integer) visitor.matches.get(i);
        }
        return matches;
    }
}
