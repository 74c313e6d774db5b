package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Handles the logging method calls with only one argument.
 */
public final class SingleArgLogEmitter extends AdviceBase {

    private LogbackTransformer owner;

    protected SingleArgLogEmitter(LogbackTransformer owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected final int emitBody(MethodVisitor mv, int insnCount, int logLevel) {

        int opcount = LogbackTransformer.boxInt(mv, 1, insnCount);

        opcount++;
        mv.visitVarInsn(Opcodes.ALOAD, 5);
        opcount = LogbackTransformer.pushNull(mv, opcount);
        opcount++;
        mv.visitVarInsn(Opcodes.ALOAD, 6);
        return owner.pushNulls(mv, 3, opcount);
    }
}
