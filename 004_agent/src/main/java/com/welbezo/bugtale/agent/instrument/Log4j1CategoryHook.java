package com.welbezo.bugtale.agent.instrument;

public final class Log4j1CategoryHook extends AbstractLogHook
                                      implements      LogEmitter {

    public Log4j1CategoryHook(final int pAgentId) {
        super(                   7);
    }

    @Override
    protected final java.util.Map getTargetMethodSpecs() {
        return targetMethods("org/apache/log4j/Category",
                 "forcedLog(Ljava/lang/String;"
                         + "Lorg/apache/log4j/Priority;"
                         + "Ljava/lang/Object;"
                         + "Ljava/lang/Throwable;)V");
    }

    @Override
    protected final com.welbezo.bugtale.agent
                   .instrument.LogEmitter
                   createVisitorFactory() {
        return(new Log4j1CategoryHookFactory(this));
    }

    @Override
    public final int emitBranchTo(final com.welbezo.bugtale.agent
                                         .org.objectweb.asm.MethodVisitor
                                         pGeneratorAdapter,
                                  final int                               pStackSize,
                                  final com.welbezo.bugtale.agent
                                         .org.objectweb.asm.Label
                                         pLabelFrameEnd) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       2);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFNULL,
                                        pLabelFrameEnd);        // ---> .
        aStackSize++;                                           //      .


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       2);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/apache/log4j/Priority",
                                          "toInt",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitFieldInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.GETSTATIC,
                                         "org/apache/log4j/Level",
                                         "WARN",
                                         "Lorg/apache/log4j/Level;");
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/apache/log4j/Level",
                                          "toInt",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IF_ICMPLT,
                                        pLabelFrameEnd);        // ---> .
        aStackSize++;                                           //      .


        return(aStackSize);
    }

    @Override
    public final int emitLoadArgs(final com.welbezo.bugtale.agent
                                         .org.objectweb.asm.MethodVisitor
                                         pGeneratorAdapter,
                                  final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       3);


        return(pStackSize + 1);
    }

    @Override
    public final int emitLevel(final com.welbezo.bugtale.agent
                                      .org.objectweb.asm.MethodVisitor
                                      pGeneratorAdapter,
                               final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       2);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/apache/log4j/Priority",
                                          "toInt",
                                          "()I",
                                          false);
        aStackSize++;


        return(aStackSize);
    }

    @Override
    public final int emitStoreArgs(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       4);


        return(aStackSize + 1);
    }

    @Override
    public final int emitLevelCall(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ASTORE,
                                       3);
        return(aStackSize + 1);
    }

}
