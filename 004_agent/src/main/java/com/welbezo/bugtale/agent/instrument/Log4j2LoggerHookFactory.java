package com.welbezo.bugtale.agent.instrument;

public final class Log4j2LoggerHookFactory
                    implements LogCallEmitter {

    private Log4j2LoggerHook mLog4j2LoggerHook = null;

    protected Log4j2LoggerHookFactory(final Log4j2LoggerHook pLog4j2LoggerHook) {
        mLog4j2LoggerHook = pLog4j2LoggerHook;
    }

    @Override
    public final int emitForSignature(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final String                            pClassName,
                              final String                            pMethodName) {
        return(mLog4j2LoggerHook.emitSiteCode(pGeneratorAdapter,
                                              pStackSize,
                                              mLog4j2LoggerHook));
    }

    @Override
    public final int emitForFlag(final int                               pStackSize,
                              final com.welbezo.bugtale.agent
                                     .org.objectweb.asm.MethodVisitor
                                     pGeneratorAdapter,
                              final boolean                           pFlagValue) {
        return(Log4j2LoggerHook.emitFlagCode(pGeneratorAdapter,
                                             pStackSize));
    }

}
