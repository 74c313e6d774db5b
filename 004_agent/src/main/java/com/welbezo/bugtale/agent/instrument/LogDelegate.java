package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

// The emitter an InsnHelper hands its site and flag code to.
public interface LogDelegate {
    int emitPrimary(MethodVisitor mv, int count);

    int emitSecondary(MethodVisitor mv, int count);
}
