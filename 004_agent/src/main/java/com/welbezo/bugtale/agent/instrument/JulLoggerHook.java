package com.welbezo.bugtale.agent.instrument;

public final class JulLoggerHook extends AbstractLogHook
                                 implements      LogEmitter {

    public JulLoggerHook(final int pAgentId) {
        super(               5);
    }

    @Override
    protected final java.util.Map getTargetMethodSpecs() {
        return targetMethods("java/util/logging/Logger",
                         "log(Ljava/util/logging/LogRecord;)V");
    }

    @Override
    protected final com.welbezo.bugtale.agent
                   .instrument.LogEmitter
                   createVisitorFactory() {
        return(new JulLoggerHookFactory(this));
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
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "getLevel",
                                          "()Ljava/util/logging/Level;",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFNULL,
                                        pLabelFrameEnd); // ---> .
        aStackSize++;                                    //      .


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "getLevel",
                                          "()Ljava/util/logging/Level;",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/Level",
                                          "intValue",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitFieldInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.GETSTATIC,
                                         "java/util/logging/Level",
                                         "WARNING",
                                         "Ljava/util/logging/Level;");
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/Level",
                                          "intValue",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IF_ICMPLT,
                                        pLabelFrameEnd); // ---> .
        aStackSize++;                                    //      .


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
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "getMessage",
                                          "()Ljava/lang/String;",
                                          false);
        aStackSize++;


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
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "getLevel",
                                          "()Ljava/util/logging/Level;",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/Level",
                                          "intValue",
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
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "getThrown",
                                          "()Ljava/lang/Throwable;",
                                          false);
        aStackSize++;


        return(aStackSize);
    }

    @Override
    public final int emitLevelCall(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitInsn(com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Opcodes.SWAP);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "java/util/logging/LogRecord",
                                          "setMessage",
                                          "(Ljava/lang/String;)V",
                                          false);
        aStackSize++;


        return(aStackSize);
    }

}
