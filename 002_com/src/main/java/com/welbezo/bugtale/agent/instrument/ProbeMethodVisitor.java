/*
 * Reports back to its ProbeClassVisitor when a method contains what the requested type looks for.
 * Type 0 marks on any parameter annotation, type 1 on any invokedynamic instruction, and any other
 * value never marks. Both overrides still pass the event to the parent implementation, and
 * repeated hits just set the same flag again.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ProbeMethodVisitor extends MethodVisitor {
    private final ProbeClassVisitor owner;
    private final int type;

    public ProbeMethodVisitor(ProbeClassVisitor owner, int type) {
        super(Opcodes.ASM9);
        this.owner = owner;
        this.type = type;
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc,
            boolean visible) {
        if (type == 0) {
            owner.markFound();
        }
        return super.visitParameterAnnotation(parameter, desc, visible);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm,
            Object... bsmArgs) {
        if (type == 1) {
            owner.markFound();
        }
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }
}
