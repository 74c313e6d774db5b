/*
 * Instruments EventStream.publish so that Warning and Error events passed through it reach
 * LogDispatcher. The hook is its own emitter. emitBranchTo guards on the event type. emitLoadArgs,
 * emitStoreArgs and emitLevel push the message, the cause or null, and a level code, each
 * branching on whether local 1 is an Error. emitLevelCall then hands the event to
 * LogDispatcher.cpf. Each emit method adds one to its offset argument per instruction written,
 * with labels not counted.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.runtime.logging.LogDispatcher;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

/**
 * Generic hook for akka.event.EventStream.publish
 */
public final class AkkaLoggingHook extends AbstractLogHook implements LogEmitter {

    public AkkaLoggingHook(int s) { super(2); }

    @Override
    protected final Map getTargetMethodSpecs() {
        // Matches a single method, publish(Object, ActorRef) on EventStream, given as internal
        // class name plus name-and-descriptor.
        return singletonMapOf("akka/event/EventStream",
                        "publish(Ljava/lang/Object;Lakka/actor/ActorRef;)V");
    }

    @Override
    protected final LogEmitter createVisitorFactory() {
        return new AkkaLoggingHookAdapter(this);
    }

    @Override
    public final int emitBranchTo(MethodVisitor mv2, int instructionLiteral, Label label) {
        int offset = instructionLiteral;
        Label label2 = new Label();
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(193, "akka/event/Logging$Warning");
        ++offset;
        mv2.visitJumpInsn(154, label2);
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(193, "akka/event/Logging$Error");
        ++offset;
        mv2.visitJumpInsn(153, label);
        mv2.visitLabel(label2);
        return offset;
    }

    @Override
    public final int emitLoadArgs(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        Label label = new Label();
        Label label2 = new Label();
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(193, "akka/event/Logging$Error");
        ++offset;
        mv2.visitJumpInsn(153, label);
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(192, "akka/event/Logging$Error");
        ++offset;
        mv2.visitMethodInsn(182, "akka/event/Logging$Error",
                "message", "()Ljava/lang/Object;", false);
        ++offset;
        mv2.visitJumpInsn(167, label2);
        mv2.visitLabel(label);
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(192, "akka/event/Logging$Warning");
        ++offset;
        mv2.visitMethodInsn(182, "akka/event/Logging$Warning",
                "message", "()Ljava/lang/Object;", false);
        mv2.visitLabel(label2);
        return offset;
    }

    @Override
    public final int emitStoreArgs(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        Label label = new Label();
        Label label2 = new Label();
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(193, "akka/event/Logging$Error");
        ++offset;
        mv2.visitJumpInsn(153, label);
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(192, "akka/event/Logging$Error");
        ++offset;
        mv2.visitMethodInsn(182, "akka/event/Logging$Error",
                "cause", "()Ljava/lang/Throwable;", false);
        ++offset;
        mv2.visitJumpInsn(167, label2);
        mv2.visitLabel(label);
        ++offset;
        mv2.visitInsn(1);
        mv2.visitLabel(label2);
        return offset;
    }

    @Override
    public final int emitLevelCall(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitLdcInsn("message");
        ++offset;
        mv2.visitLdcInsn("Ljava/lang/Object;");
        ++offset;
        mv2.visitMethodInsn(184,
                Type.getInternalName(LogDispatcher.class),
                "cpf",
                "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);
        return offset;
    }

    @Override
    public final int emitLevel(MethodVisitor mv2, int instructionLiteral) {
        int offset = instructionLiteral;
        Label label = new Label();
        Label label2 = new Label();
        ++offset;
        mv2.visitVarInsn(25, 1);
        ++offset;
        mv2.visitTypeInsn(193, "akka/event/Logging$Error");
        ++offset;
        mv2.visitJumpInsn(153, label);
        ++offset;
        ASMUtil.visitIntConst(mv2, 1);
        ++offset;
        mv2.visitJumpInsn(167, label2);
        mv2.visitLabel(label);
        ++offset;
        ASMUtil.visitIntConst(mv2, 2);
        mv2.visitLabel(label2);
        return offset;
    }
}
