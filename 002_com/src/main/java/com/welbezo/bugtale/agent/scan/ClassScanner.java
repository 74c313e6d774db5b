/*
 * Parses class bytes with ASM, visits them with a MethodFinder configured for one class and method
 * name, and returns the offsets that finder gathered. Null or empty input returns null without
 * parsing.
 */
package com.welbezo.bugtale.agent.scan;

import com.welbezo.bugtale.agent.instrument.MethodFinder;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

/**
 * Runs a {@code MethodFinder} over class bytes and returns the offsets it collected.
 *
 */
public class ClassScanner {

    public static int[] scan(byte[] bytes, String className, String methodName,
                             boolean first) {

        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }

        ClassReader classReader = new ClassReader(bytes);
        MethodFinder methodFinder = new MethodFinder(className, methodName,
                first);

        // Flags of 0 request a full read, with no parts of the class skipped.
        classReader.accept(methodFinder, 0);

        return methodFinder.getOffsets();
    }
}
