/*
 * Parses a class file with ASM and returns, as an int array, the integers that MethodMatchVisitor
 * collects for the given method name, descriptor and instance flag.
 */
package com.welbezo.bugtale.agent.a.f;

import com.welbezo.bugtale.agent.instrument.MethodMatchVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public class ClassAnalyzer
{
    public static int[] collectLines(final byte[] classfileBuffer, final String methodName, final String methodDesc, final boolean isInstanceMethod) {
        // Null or empty input yields null, not an empty array.
        if (classfileBuffer == null || classfileBuffer.length == 0) {
            return null;
        }
        final ClassReader reader = new ClassReader(classfileBuffer);
        final MethodMatchVisitor visitor = new MethodMatchVisitor(methodName, methodDesc, isInstanceMethod);
        reader.accept(visitor, 0);
        // Keeps the visitor's set order; with no matches the result is an empty array, distinct
        // from the null above.
        final int[] matches = new int[visitor.matches.size()];
        int i = 0;
        for (final Object match : visitor.matches) {
            matches[i++] = (Integer) match;
        }
        return matches;
    }
}
