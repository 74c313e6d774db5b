package com.welbezo.bugtale.agent.instrument;

public final class JbossLoggerHookFactory
                    implements LogCallEmitter {

    private JbossLoggerHook mJbossLoggerHook = null;

    protected JbossLoggerHookFactory(final JbossLoggerHook pJbossLoggerHook) {
        mJbossLoggerHook = pJbossLoggerHook;
    }

    @Override
    public final int emitForSignature(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final String                            pClassName,
                              final String                            pMethodName) {
        return(mJbossLoggerHook.emitSiteCode(pGeneratorAdapter,
                                             pStackSize,
                                             mJbossLoggerHook));
    }

    @Override
    public final int emitForFlag(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final boolean                           pFlagValue) {
        return(JbossLoggerHook.emitFlagCode(pGeneratorAdapter,
                                            pStackSize));
    }

}
