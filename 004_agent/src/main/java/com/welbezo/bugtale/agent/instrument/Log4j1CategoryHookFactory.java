package com.welbezo.bugtale.agent.instrument;

public final class Log4j1CategoryHookFactory
                    implements LogCallEmitter {

    private Log4j1CategoryHook mLog4j1CategoryHook = null;

    protected Log4j1CategoryHookFactory(final Log4j1CategoryHook pLog4j1CategoryHook) {
        mLog4j1CategoryHook = pLog4j1CategoryHook;
    }

    @Override
    public final int emitForSignature(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final String                            pClassName,
                              final String                            pMethodName) {
        return(mLog4j1CategoryHook.emitSiteCode(pGeneratorAdapter,
                                                pStackSize,
                                                mLog4j1CategoryHook));
    }

    @Override
    public final int emitForFlag(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final boolean                           pFlagValue) {
        return(Log4j1CategoryHook.emitFlagCode(pGeneratorAdapter,
                                               pStackSize));
    }

}
