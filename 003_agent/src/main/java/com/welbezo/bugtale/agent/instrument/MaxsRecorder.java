/*
 * Method visitor that writes the max locals a method reports into a map shared with
 * MaxStackCollector, replacing the -1 placeholder under its name-plus-descriptor key.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class MaxsRecorder extends MethodVisitor {

    private final String methodKey;

    private final Map maxStacks;

    public MaxsRecorder(MethodVisitor mv, String methodKey, Map maxStacks) {
        super(Opcodes.ASM7, mv);
        this.methodKey = methodKey;
        this.maxStacks = maxStacks;
    }

    // ------------------------------------------------------------------------
    // Overridden Visitor Methods
    // ------------------------------------------------------------------------

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // Only maxLocals is stored, maxStack is dropped, and the call is not forwarded to the
        // delegate.
        this.maxStacks.put(this.methodKey, maxLocals);
    }

}
