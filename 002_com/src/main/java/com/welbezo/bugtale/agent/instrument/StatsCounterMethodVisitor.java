package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

final class StatsCounterMethodVisitor extends MethodVisitor {

    private final int counterId;
    private final RangeTable rangeRecord;
    private int insnIndex;

    public StatsCounterMethodVisitor(MethodContext context, int counterId) {
        super(589824, context.getVisitor());
        this.counterId = counterId;
        rangeRecord = new RangeTable(context.getMethodName(), context.getDescriptor());
        insnIndex = -1;
        context.getMethodSpans().add(rangeRecord);
    }

    @Override
    public final void visitCode() {
        insertCounter();
        super.visitCode();
    }

    // Emits an increment of the ReqInvStats counter field for this method.
    private void insertCounter() {
        if (counterId <= 0 || counterId > 1000) {
            return;
        }
        String counterName = new StringBuilder("rSC").append(counterId).toString();
        int start = ++insnIndex;
        insnIndex++;
        mv.visitFieldInsn(178, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterName, "I");
        insnIndex++;
        mv.visitInsn(4);
        insnIndex++;
        mv.visitInsn(96);
        insnIndex++;
        mv.visitFieldInsn(179, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterName, "I");
        rangeRecord.addPair(start, insnIndex);
    }
}
