/*
 * Passes a class through while wrapping each method visitor in an InsnCountingMethodVisitor, so
 * the keys of methods within maxInsns collect in one shared set.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

public final class SmallMethodCollectorClassVisitor extends ClassVisitor {
    private final int maxInsns;
    private final HashSet collected;

    public SmallMethodCollectorClassVisitor(ClassVisitor cv, int maxInsns, HashSet collected) {
        super(Opcodes.ASM7, cv);
        this.maxInsns = maxInsns;
        this.collected = collected;
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the method is not visited further, so it is neither counted nor
        // collected.
        if (mv == null) return null;
        // Keys join name and descriptor so that overloads stay apart, e.g. run()V and run(I)V.
        return new InsnCountingMethodVisitor(mv, maxInsns, name + desc, collected);
    }
}
