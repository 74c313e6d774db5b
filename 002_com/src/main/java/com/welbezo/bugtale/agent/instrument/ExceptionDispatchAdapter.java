package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.N;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class ExceptionDispatchAdapter extends MethodVisitor {

    private final IM method;

    public ExceptionDispatchAdapter(MethodVisitor mv, IM method) {
        super(Opcodes.ASM9, mv);
        this.method = method;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        // Pass local 1 to the static handler at the start of the method
        super.visitVarInsn(Opcodes.ALOAD, 1);
        super.visitMethodInsn(Opcodes.INVOKESTATIC,
            N.INTERNAL_NAME,
            "CHhTU",
            "(Ljava/lang/Throwable;)V",
            false
        );
        method.ensureStackAddition(1);
    }
}
