/*
 * Keeps a running instruction index while passing a method's code on. Around each call listed in
 * the context's instrumented calls, it inserts entry code, a catch-all handler and exit code, all
 * taken from the context's entry instrumenter. The index starts at -1, so the first instruction is
 * 0, and the emitters advance it by what they emit. Each inserted stretch is recorded as a
 * before/after index pair in a RangeTable on the shared span list.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * MethodVisitor that tracks instruction offsets and wraps instrumented
 * method calls with try-finally marker infrastructure.
 */
public final class CountingMethodVisitor extends MethodVisitor {
    private final MethodContext context;
    private final RangeTable methodSpan;
    private int insnIndex;

    public CountingMethodVisitor(MethodContext context) {
        super(Opcodes.ASM9, context.getVisitor());
        this.context = context;
        this.methodSpan = new RangeTable(context.getMethodName(),
                context.getDescriptor());
        // The table joins the shared list at once, so it is there even when no call is wrapped.
        context.getMethodSpans().add(methodSpan);
        this.insnIndex = -1;
    }

    @Override
    public void visitPreInsn(int opcode, int pos) {
        super.visitPreInsn(opcode, pos);
        insnIndex++;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name,
            String desc, boolean isInterface) {
        // Calls are matched on owner, name and descriptor joined without separators, for example
        // java/io/Writer, write and (I)V.
        String callKey = owner + name + desc;
        if (context.getInstrumentedCalls().contains(callKey)) {
            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchStart = new Label();
            Label catchEnd = new Label();

            markSpanStart(tryStart);
            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            wrapCallInTry(tryStart, tryEnd, catchStart, catchEnd);
        } else {
            insnIndex++;
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
        }
        // Together with the increment before the call, this leaves the net count change to
        // visitPreInsn.
        insnIndex--;
    }

    private void markSpanStart(Label label) {
        int before = insnIndex;
        insnIndex = enterSpanIndex(insnIndex);
        methodSpan.addPair(before, insnIndex);
        // The try range starts after the entry code, so a throw from the entry code is not caught
        // by the inserted handler.
        mv.visitLabel(label);
    }

    private void wrapCallInTry(Label tryStart, Label tryEnd, Label catchStart,
            Label catchEnd) {
        int before = insnIndex;
        // The normal-path exit code and the GOTO past the handler both fall inside the try range,
        // because tryEnd is placed after them.
        insnIndex = exitSpanIndex(insnIndex, false);
        insnIndex++;
        mv.visitJumpInsn(Opcodes.GOTO, catchEnd);
        // A null type catches every Throwable.
        mv.visitTryCatchBlock(tryStart, tryEnd, catchStart, null);
        mv.visitLabel(tryEnd);
        mv.visitLabel(catchStart);
        // The tragic exit is counted from before, the index the normal exit started at; the
        // recorded pair spans from there to just past the ATHROW.
        insnIndex = exitSpanIndex(before, true);
        insnIndex++;
        // Rethrows the caught exception, which was on the stack at handler entry, beneath the
        // inserted exit code.
        mv.visitInsn(Opcodes.ATHROW);
        methodSpan.addPair(before, insnIndex);
        mv.visitLabel(catchEnd);
    }

    private int enterSpanIndex(int idx) {
        return context.getEntryInstrumenter().emitForSignature(idx, mv,
                context.getMethodName(), context.getDescriptor());
    }

    private int exitSpanIndex(int idx, boolean isTragic) {
        return context.getEntryInstrumenter().emitForFlag(idx, mv, isTragic);
    }
}
