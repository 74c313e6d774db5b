package com.welbezo.bugtale.agent.methodhash;

import com.welbezo.bugtale.agent.instrument.HandlerOffsetFinder;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

/**
 * InstructionIndexFinder - Collects opcode offsets of a method from class bytecode.
 */
public class InstructionIndexFinder {

    /**
     * Finds the byte offsets of opcodes within a method from its raw bytecode.
     * Returns the opcode offsets array, or null if classBytes is invalid or empty.
     */
    public static int[] computeOpcodeOffsets(
            byte[] classBytes,
            String methodName,
            String methodDesc,
            boolean scanOnlyLastReturn) {

        if (classBytes == null || classBytes.length == 0) {
            return null;
        }

        ClassReader cr = new ClassReader(classBytes);
        HandlerOffsetFinder finder = new HandlerOffsetFinder(methodName, methodDesc, scanOnlyLastReturn);
        cr.accept(finder, 0);

        int[] opcodeOffsets = finder.getOffsets();
        return opcodeOffsets;
    }
}
