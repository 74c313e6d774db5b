package com.welbezo.bugtale.agent.instrument;

public final class LogbackLoggerHookFactory
                    implements LogCallEmitter {

    private LogbackLoggerHook mLogbackLoggerHook = null;

    protected LogbackLoggerHookFactory(final LogbackLoggerHook pLogbackLoggerHook) {
        mLogbackLoggerHook = pLogbackLoggerHook;
    }

    @Override
    public final int emitForSignature(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final String                            pClassName,
                              final String                            pMethodName) {
        return(mLogbackLoggerHook.emitSiteCode(pGeneratorAdapter,
                                               pStackSize,
                                               mLogbackLoggerHook));
    }

    @Override
    public final int emitForFlag(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final boolean                           pFlagValue) {
        return(LogbackLoggerHook.emitFlagCode(pGeneratorAdapter,
                                              pStackSize));
    }

}
