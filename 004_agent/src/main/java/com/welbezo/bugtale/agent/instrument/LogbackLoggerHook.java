package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class LogbackLoggerHook extends AbstractLogHook
                                     implements      LogEmitter {

    public LogbackLoggerHook(final int pAgentId) {
        super(                  8);
    }

    @Override
    protected final java.util.Map getTargetMethodSpecs() {
        return targetMethods("ch/qos/logback/classic/Logger",
                     "callAppenders(Lch/qos/logback/classic/spi/ILoggingEvent;)V");
    }

    @Override
    protected final com.welbezo.bugtale.agent
                   .instrument.LogEmitter
                   createVisitorFactory() {
        return(new LogbackLoggerHookFactory(this));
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
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getLevel",
                                          "()Lch/qos/logback/classic/Level;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFNULL,
                                        pLabelFrameEnd);        // ---> .
        aStackSize++;                                           //      .


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getLevel",
                                          "()Lch/qos/logback/classic/Level;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitFieldInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.GETSTATIC,
                                         "ch/qos/logback/classic/Level",
                                         "WARN",
                                         "Lch/qos/logback/classic/Level;");
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "ch/qos/logback/classic/Level",
                                          "isGreaterOrEqual",
                                          "(Lch/qos/logback/classic/Level;)Z",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFEQ,
                                        pLabelFrameEnd);        // ---> .
        aStackSize++;                                           //      .


        return(aStackSize);
    }

    @Override
    public final int emitStoreArgs(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        // ILoggingEvent pEventObject;

        // pTrace = pEventObject.getThrowableProxy() instanceof ch.qos.logback.classic.spi.ThrowableProxy ?
        //          ((ch.qos.logback.classic.spi.ThrowableProxy)
        //           pEventObject.getThrowableProxy()).getThrowable() : null;


        Label aLabelForIf   = new Label();
        Label aLabelForElse = new Label();


        // if (pEventObject.getThrowableProxy() instanceof ch.qos.logback.classic.spi.ThrowableProxy) {

        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getThrowableProxy",
                                          "()Lch/qos/logback/classic/spi/IThrowableProxy;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.INSTANCEOF,
                                        "ch/qos/logback/classic/spi/ThrowableProxy");
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFEQ,
                                        aLabelForElse); // ---> .
        aStackSize++;                                   //      .


        // ((ch.qos.logback.classic.spi.ThrowableProxy) pEventObject.getThrowableProxy()).getThrowable()

        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getThrowableProxy",
                                          "()Lch/qos/logback/classic/spi/IThrowableProxy;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.CHECKCAST,
                                        "ch/qos/logback/classic/spi/ThrowableProxy");
        aStackSize++;

        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "ch/qos/logback/classic/spi/ThrowableProxy",
                                          "getThrowable",
                                          "()Ljava/lang/Throwable;",
                                          false);
        aStackSize++;


        // }
        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.GOTO,
                                        aLabelForIf);   // ---> .
        aStackSize++;                                   //      .


        // } else {
        pGeneratorAdapter.visitLabel(aLabelForElse);


        pGeneratorAdapter.visitInsn(com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Opcodes.ACONST_NULL);
        aStackSize++;


        // }
        pGeneratorAdapter.visitLabel(aLabelForIf);


        return(aStackSize);
    }

    @Override
    public final int emitLevel(final com.welbezo.bugtale.agent
                                      .org.objectweb.asm.MethodVisitor
                                      pGeneratorAdapter,
                               final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getLevel",
                                          "()Lch/qos/logback/classic/Level;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "ch/qos/logback/classic/Level",
                                          "toInt",
                                          "()I",
                                          false);
        aStackSize++;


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
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "ch/qos/logback/classic/spi/ILoggingEvent",
                                          "getFormattedMessage",
                                          "()Ljava/lang/String;",
                                          true);
        aStackSize++;


        return(aStackSize);
    }

    @Override
    public final int emitLevelCall(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        Label aLabelForIf   = new Label();
        Label aLabelForElse = new Label();


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.INSTANCEOF,
                                        "ch/qos/logback/classic/spi/LoggingEvent");
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFEQ,
                                     aLabelForElse);    // ---> .
        aStackSize++;                                   //      .


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitLdcInsn("formattedMessage");
        aStackSize++;


        pGeneratorAdapter.visitLdcInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Type.getDescriptor(String.class));
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKESTATIC,
                                          com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Type.getInternalName(com.welbezo.bugtale.agent
                                                                                        .runtime
                                                                                        .logging
                                                                                        .LogDispatcher.class),
                                          "cpf",
                                          "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V",
                                          false);
        aStackSize++;


        // } else {
        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.GOTO,
                                        aLabelForIf);   // ---> .
        aStackSize++;                                   //      .


        pGeneratorAdapter.visitLabel(aLabelForElse);


        pGeneratorAdapter.visitInsn(com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Opcodes.POP);
        aStackSize++;


        // }
        pGeneratorAdapter.visitLabel(aLabelForIf);


        return(aStackSize);
    }

}
