package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.tvm.IC;
import com.welbezo.bugtale.agent.config.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class UncaughtHandlerClassVisitor extends ClassVisitor {

    private final IC classInfo;

    public UncaughtHandlerClassVisitor(ClassVisitor cv, IC classInfo) {
        super(Opcodes.ASM9, cv);
        this.classInfo = classInfo;
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                           final String[] exceptions) {
        MethodVisitor mv;
        mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null)
            return null;

        if ("dispatchUncaughtException".equals(name) || "uncaughtException".equals(name)) {
            IM sourceInfo = classInfo.getMethod(name, desc);
            mv = new ExceptionDispatchAdapter(mv, sourceInfo);
        }

        return mv;
    }

}
