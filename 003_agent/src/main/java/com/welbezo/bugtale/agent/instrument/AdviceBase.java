/*
 * Emits bytecode through an ASM MethodVisitor, with each emitter returning a running count of
 * operand stack entries so calls can be chained. pushRecordArgs appends to what
 * LogbackTransformer.pushCurrentTimeMillis emits, loading object references from locals 3, 4, 0
 * and 2 before handing off to the subclass's emitBody; pushLevel loads the Level in local 3 and
 * converts it to an int.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

abstract class AdviceBase implements CodeEmitter {
    private LogbackTransformer transformer;

    protected AdviceBase(LogbackTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public final int pushRecordArgs(MethodVisitor visitor, int index) {
        int depth = AdviceBase.emitLocalLoad(visitor, LogbackTransformer.pushCurrentTimeMillis(visitor, index));
        depth++;
        visitor.visitVarInsn(25, 4);
        depth++;
        visitor.visitVarInsn(25, 0);
        depth++;
        visitor.visitVarInsn(25, 2);
        depth = this.emitBody(visitor, depth, 5);
        return depth;
    }

    protected abstract int emitBody(MethodVisitor visitor, int index, int count);

    @Override
    public final int pushLevel(MethodVisitor visitor, int index) {
        int depth = AdviceBase.emitLocalLoad(visitor, index);
        depth++;
        // Opcode 182 is INVOKEVIRTUAL; it pops the Level and pushes an int, so the count needs no
        // change.
        visitor.visitMethodInsn(182, "ch/qos/logback/classic/Level", "toInt", "()I", false);
        return depth;
    }

    // Loads local slot 3 and counts one more stack entry.
    private static int emitLocalLoad(MethodVisitor visitor, int index) {
        int depth = index;
        depth++;
        visitor.visitVarInsn(25, 3);
        return depth;
    }
}
