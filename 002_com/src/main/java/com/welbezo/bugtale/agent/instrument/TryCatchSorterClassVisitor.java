/*
 * Wraps every method visitor supplied by the parent in a TryCatchSortingMethodVisitor, so its
 * try-catch blocks are reordered with nested blocks before enclosing ones. When the parent yields
 * no visitor, the method is skipped.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor that wraps method visitors so their try-catch blocks
 * are emitted in sorted order.
 */
public final class TryCatchSorterClassVisitor extends ClassVisitor {
    public TryCatchSorterClassVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature,
                exceptions);
        if (mv == null) {
            return null;
        }
        return new TryCatchSortingMethodVisitor(mv);
    }
}
