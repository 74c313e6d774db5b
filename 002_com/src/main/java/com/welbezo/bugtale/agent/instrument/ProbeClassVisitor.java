/*
 * Reports whether any method of a class has a parameter annotation (type 0) or an invokedynamic
 * instruction (type 1), by giving each method a ProbeMethodVisitor that calls markFound. After a
 * hit, later methods go to the parent visitor instead, so no further probing is done. isFound is
 * read after the class has been visited.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Scans a class's methods for parameter annotations (type 0) or
 * invokedynamic instructions (type 1).
 */
public final class ProbeClassVisitor extends ClassVisitor {
    private final int type;
    private boolean found;

    public ProbeClassVisitor(int type) {
        super(Opcodes.ASM9);
        this.type = type;
        this.found = false;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        if (found) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
        return new ProbeMethodVisitor(this, type);
    }

    public boolean isFound() {
        return found;
    }

    public void markFound() {
        this.found = true;
    }
}
