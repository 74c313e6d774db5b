/*
 * Forwards a method's events unchanged while mirroring per-instruction, label, local-variable and
 * max-locals events into the builders of two candidate Frame objects, then registers exactly one
 * of them in the shared wrappedMethods map at visitEnd. The fallback is tracked only until the
 * method makes a call whose owner lies outside the agent runtime package, or an invokedynamic
 * call. After that the primary is chosen for good; with no fallback, the primary is chosen from
 * the start.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public final class DualPathMethodVisitor extends MethodVisitor {
    private final HashMap wrappedMethods;
    private final Frame primaryPath;
    private final Frame fallbackPath;
    /**
     * Once true it is never set back to false, so the choice made during the method is one-way.
     */
    private boolean usePrimary;

    public DualPathMethodVisitor (final MethodVisitor mv, final HashMap wm, final Frame fp, final Frame fb) {
        super(Opcodes.ASM7, mv);
        wrappedMethods = wm;
        primaryPath = fp;
        fallbackPath = fb;
        // A null fallback means only the primary exists, so the fallback is never touched.
        usePrimary = (fallbackPath == null);
    }

    @Override
    public final void visitPreInsn (int opcode, final int offset) {
        super.visitPreInsn(opcode, offset);

        // primaryPath must be non-null, since its builder receives every event.
        primaryPath.builder.nextInstruction();
        if (!usePrimary)
            fallbackPath.builder.nextInstruction();
    }

    @Override
    public final void visitLabel (Label label) {
        super.visitLabel(label);

        primaryPath.builder.visitLabel(label);
        if (!usePrimary)
            fallbackPath.builder.visitLabel(label);

    }

    @Override
    public final void visitLocalVariable (String name, String desc, String signature, final Label start,
                                    final Label end, final int index) {
        super.visitLocalVariable(name, desc, signature, start, end, index);

        primaryPath.builder.addLocalVariable(name, desc, start, end, index);
        if (!usePrimary)
            fallbackPath.builder.addLocalVariable(name, desc, start, end, index);

    }

    @Override
    public final void visitMaxs (final int maxStack, final int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);

        primaryPath.builder.setMaxLocals(maxLocals);
        if (!usePrimary)
            fallbackPath.builder.setMaxLocals(maxLocals);

    }

    @Override
    public final void visitMethodInsn (int opcode, final String owner, final String name,
                                 final String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);

        // A call to anything outside the agent runtime forces the primary path
        if (!(owner.startsWith("com/welbezo/bugtale/agent/a/tvm/"))) {
            // This instruction was already forwarded and counted in both builders before the
            // switch; from here on the fallback builder stops receiving events.
            usePrimary = true;
        }
    }

    @Override
    public final void visitInvokeDynamicInsn (final String name, final String descriptor, final Handle bootstrapMethod, final Object... bootstrapArgs) {
        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethod, bootstrapArgs);
        usePrimary = true;
    }

    @Override
    public final void visitEnd () {
        super.visitEnd();

        if (usePrimary) {
            // A Frame put earlier under the same key is replaced.
            wrappedMethods.put(primaryPath.getKey(), primaryPath);
        }
        else { // fallbackPath != null
            wrappedMethods.put(fallbackPath.getKey(), fallbackPath);
        }
    }
}
