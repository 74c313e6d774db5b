package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Emits a guarded stack trace probe at the start of the method.
 */
public final class EntryGuardVisitor extends MethodVisitor {
    private final RangeTable scope;
    private final int guardSlot;
    private final MethodContext context;

    public EntryGuardVisitor(final MethodContext context) {
        super(Opcodes.ASM7, context.getVisitor());
        this.context = context;

        this.scope = new RangeTable(context.getMethodName(), context.getDescriptor());

        if(context.getMethodSpans() != null) {
            context.getMethodSpans().add(scope);
        }

        this.guardSlot = context.getDefaultInstrumenter().bindSink(context);
    }

    @Override
    public final void visitCode() {
        super.visitCode();

        final Label label = new Label();

        final int i0 = ProbeSupport.emitInstrumentFlagCheck(mv, 0, guardSlot, label);
        final int i1 = context.getExitInstrumenter().emitPlain(i0, mv);
        final int i2 = ProbeSupport.emitFrameLabel(mv, i1, guardSlot, label);

        scope.addPair(0, i2);
    }
}
