package com.welbezo.bugtale.agent.instrument;

public final class JbossLoggerHook extends AbstractLogHook
                                   implements      LogEmitter {

    public JbossLoggerHook(final int pAgentId) {
        super(                   4);
    }

    @Override
    protected final java.util.Map getTargetMethodSpecs() {
        return targetMethods("org/jboss/logmanager/Logger",
                         "logRaw(Lorg/jboss/logmanager/ExtLogRecord;)V");
    }

    @Override
    protected final com.welbezo.bugtale.agent
                   .instrument.LogEmitter
                   createVisitorFactory() {
        return(new JbossLoggerHookFactory(this));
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
                                          "org/jboss/logmanager/ExtLogRecord",
                                          "getLevel",
                                          "()Ljava/util/logging/Level;",
                                          false);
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
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/jboss/logmanager/ExtLogRecord",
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
                                         "org/jboss/logmanager/Level",
                                         "WARN",
                                         "Lorg/jboss/logmanager/Level;");
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/jboss/logmanager/Level",
                                          "intValue",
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
                                       1);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/jboss/logmanager/ExtLogRecord",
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
                                          "org/jboss/logmanager/ExtLogRecord",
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
                                          "org/jboss/logmanager/ExtLogRecord",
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


        pGeneratorAdapter.visitLdcInsn("message");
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


        return(aStackSize);
    }

}
