/*
 * Selects the method whose name and descriptor both match and hands it to a TryFinallyTracker. The
 * tracker appends to a shared list the start index of each catch-all handler and the index just
 * past its closing ATHROW. Every other method gets null and is not visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

/**
 * Locates a specific method within a class and collects the start/end
 * offset pairs of its finally handlers.
 */
public final class MethodFinder extends ClassVisitor {
    private final String methodName;
    private final String descriptor;
    private final ArrayList offsets;
    /**
     * Passed to the tracker, which then numbers instructions itself instead of using the index it
     * is given.
     */
    private final boolean countInsns;

    public MethodFinder(String methodName, String descriptor, boolean countInsns) {
        super(Opcodes.ASM9);
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.offsets = new ArrayList();
        this.countInsns = countInsns;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        if (name.equals(methodName) && desc.equals(descriptor)) {
            return new TryFinallyTracker(offsets, countInsns);
        }
        return null;
    }

    /**
     * The offsets form a flat list of pairs: even positions hold handler starts and odd positions
     * hold exclusive ends. When no method matched, the array is empty.
     */
    public int[] getOffsets() {
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) offsets.get(i);
        }
        return result;
    }
}
