package com.welbezo.bugtale.agent.instrument;

public final class JulLoggerHookFactory
                    implements LogCallEmitter {

    private JulLoggerHook mJulLoggerHook = null;

    protected JulLoggerHookFactory(final JulLoggerHook pJulLoggerHook) {
        mJulLoggerHook = pJulLoggerHook;
    }

    @Override
    public final int emitForSignature(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final String                            pClassName,
                              final String                            pMethodName) {
        return(mJulLoggerHook.emitSiteCode(pGeneratorAdapter,
                                           pStackSize,
                                           mJulLoggerHook));
    }

    @Override
    public final int emitForFlag(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final boolean                           pFlagValue) {
        return(JulLoggerHook.emitFlagCode(pGeneratorAdapter,
                                          pStackSize));
    }

}
