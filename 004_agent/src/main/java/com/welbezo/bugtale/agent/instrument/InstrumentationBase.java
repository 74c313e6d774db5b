package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Method provider that installs its emitter and an entry guard on every
 * method context it wraps. Subclasses supply the emitter and the
 * instruction-emitting steps.
 */
public abstract class InstrumentationBase extends MethodProvider {
    private final LogEmitter emitter = createEmitter();

    /**
     * Creates the emitter; called once while this instance is constructed.
     */
    protected abstract LogEmitter createEmitter();

    protected abstract int emitLoadStatus(MethodVisitor mw, int paramSlot);

    protected abstract int emitSendErrorCheck(MethodVisitor mw, int paramSlot);

    @Override
    public final MethodContext wrapMethod(MethodContext cx) {
        MethodContext mc = cx;
        LogEmitter le = emitter;
        cx.emitter = le;
        MethodContext mc2 = cx;
        EntryGuardVisitor ieAnchor = new EntryGuardVisitor(
                mc.getEntry(7));
        cx.entryGuard = ieAnchor;
        return mc2;
    }
}
