package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class MaxStackRecorder extends MethodVisitor {
    private final String methodKey;
    private final Map maxStackByMethod;

    public MaxStackRecorder(final MethodVisitor mv,
                            final String methodKey,
                            final Map maxStackByMethod) {

        super(Opcodes.ASM7, mv);
        this.methodKey = methodKey;
        this.maxStackByMethod = maxStackByMethod;
    }

    @Override
    public final void visitMaxs(final int maxStack0, final int maxLocals0) {
        this.maxStackByMethod.put(methodKey, maxLocals0);
    }
}
