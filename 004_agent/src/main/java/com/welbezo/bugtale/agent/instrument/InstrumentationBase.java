package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Method provider that installs its emitter and an entry guard on every
 * method context it wraps. Subclasses supply the emitter and the
 * instruction-emitting steps.
 */
public abstract class InstrumentationBase extends MethodProvider {
    private final LogCallEmitter emitter = createStep();

    /**
     * Creates the emitter; called once while this instance is constructed.
     */
    protected abstract LogCallEmitter createStep();

    protected abstract int emitLoadStatus(MethodVisitor mw, int paramSlot);

    protected abstract int emitSendErrorCheck(MethodVisitor mw, int paramSlot);

    @Override
    public final MethodContext createVisitor(MethodContext cx) {
        MethodContext mc = cx;
        LogCallEmitter le = emitter;
        cx.withExitInstrumenter(le);
        MethodContext mc2 = cx;
        EntryGuardVisitor ieAnchor = new EntryGuardVisitor(
                mc.withSlot(7));
        cx.withBodyVisitor(ieAnchor);
        return mc2;
    }
}
