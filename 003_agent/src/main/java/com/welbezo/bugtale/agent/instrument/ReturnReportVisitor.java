package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.d.ADW;
import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Reports every object returned by the visited method and records the
 * instruction range of the added code.
 */
public final class ReturnReportVisitor extends MethodVisitor {

    private final RangeTable methodRange;
    private final int localSlot;

    private int insnIndex;

    public ReturnReportVisitor(MethodContext m) {
        super(458752, m.getVisitor());

        methodRange = new RangeTable(m.getMethodName(), m.getDescriptor());
        if (m.getMethodSpans() != null) {
            m.getMethodSpans().add(methodRange);
        }

        this.localSlot = m.levelEmitter.computeFrameSize(m);

        insnIndex = -1;
    }

    @Override
    public final void visitPreInsn(int opcode, int line) {
        super.visitPreInsn(opcode, line);
        insnIndex++;
    }

    @Override
    public final void visitInsn(int opcode) {
        if (opcode == 176) { // ARETURN
            Label label = new Label();

            int begCall = insnIndex;
            insnIndex = InstrumentUtil.emitGuard(mv, insnIndex, localSlot, label);

            // value is already on stack here
            insnIndex++;
            super.visitInsn(89); // DUP
            insnIndex++;
            super.visitMethodInsn(184, ADW.TYPE_NAME, "h", "(Ljava/lang/Object;)V", false);

            insnIndex = InstrumentUtil.emitGuardLabel(mv, insnIndex, localSlot, label);

            methodRange.addPair(begCall, insnIndex);
        }

        super.visitInsn(opcode);
    }
}
