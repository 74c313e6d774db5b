package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public class Log4j2LoggerHook extends AbstractLogHook
                              implements      LogEmitter {

    private static final String[] messageClassNames = {
        "org/apache/logging/log4j/message/SimpleMessage",
        "org/apache/logging/log4j/message/FormattedMessage",
        "org/apache/logging/log4j/message/MessageFormatMessage",
        "org/apache/logging/log4j/message/ParameterizedMessage",
        "org/apache/logging/log4j/message/StringFormattedMessage",
        "org/apache/logging/log4j/message/ReusableSimpleMessage",
        "org/apache/logging/log4j/message/ObjectMessage"
    };

    public Log4j2LoggerHook(final int pAgentId) {
        super(                  pAgentId);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected java.util.Map getTargetMethodSpecs() {
        return targetMethods("org/apache/logging/log4j/core/Logger",
                          "logMessage(Ljava/lang/String;"
                                    + "Lorg/apache/logging/log4j/Level;"
                                    + "Lorg/apache/logging/log4j/Marker;"
                                    + "Lorg/apache/logging/log4j/message/Message;"
                                    + "Ljava/lang/Throwable;)V");
    }

    @Override
    protected final com.welbezo.bugtale.agent
                   .instrument.LogEmitter
                   createVisitorFactory() {
        return(new Log4j2LoggerHookFactory(this));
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
                                          "org/apache/logging/log4j/Level",
                                          "intLevel",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitFieldInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.GETSTATIC,
                                         "org/apache/logging/log4j/Level",
                                         "WARN",
                                         "Lorg/apache/logging/log4j/Level;");
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/apache/logging/log4j/Level",
                                          "intLevel",
                                          "()I",
                                          false);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IF_ICMPGT,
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


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       5);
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
                                       2);
        aStackSize++;


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                          "org/apache/logging/log4j/Level",
                                          "intLevel",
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


        // Pushes pMessage.getFormat(), or null when there is no message.


        final Label aLabelForElse = new Label();


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       4);
        aStackSize++;


        pGeneratorAdapter.visitInsn(com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Opcodes.DUP);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFNULL,
                                        aLabelForElse); // ---> .
        aStackSize++;                                   //      .


        pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.INVOKEINTERFACE,
                                          "org/apache/logging/log4j/message/Message",
                                          "getFormat",
                                          "()Ljava/lang/String;",
                                          true);
        aStackSize++;


        pGeneratorAdapter.visitLabel(aLabelForElse);


        return(aStackSize);
    }

    @Override
    public final int emitLevelCall(final com.welbezo.bugtale.agent
                                          .org.objectweb.asm.MethodVisitor
                                          pGeneratorAdapter,
                                   final int                               pStackSize) {
        int aStackSize = pStackSize;


        final Label aLabelForEnd  = new Label();
        final Label aLabelForNull = new Label();


        pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                          .org.objectweb.asm.Opcodes.ALOAD,
                                       4);
        aStackSize++;


        pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                           .org.objectweb.asm.Opcodes.IFNULL,
                                        aLabelForNull);
        aStackSize++;


        // Matches the exact class name of pMessage against each known
        // implementation and hands the field holding its text to the dispatcher.

        for (String aMessageClassName : messageClassNames) {
          final Label aLabelForNext = new Label();

          pGeneratorAdapter.visitLdcInsn(aMessageClassName.replaceAll("/", "."));
          aStackSize++;

          pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.ALOAD,
                                         4);
          aStackSize++;
          pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                            "java/lang/Object",
                                            "getClass",
                                            "()Ljava/lang/Class;",
                                            false);
          aStackSize++;
          pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                            "java/lang/Class",
                                            "getName",
                                            "()Ljava/lang/String;",
                                            false);
          aStackSize++;
          pGeneratorAdapter.visitMethodInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                                            "java/lang/String",
                                            "equals",
                                            "(Ljava/lang/Object;)Z",
                                            false);
          aStackSize++;

          pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.IFEQ,
                                          aLabelForNext); // ---> .
          aStackSize++;                                   //      .


          // Handle several types of log4j2 Message implementations.

          pGeneratorAdapter.visitVarInsn(com.welbezo.bugtale.agent
                                            .org.objectweb.asm.Opcodes.ALOAD,
                                         4);
          aStackSize++;

          String aFieldName = "messagePattern";
          String aFieldDescriptor = com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Type.getDescriptor(String.class);


          if ("org/apache/logging/log4j/message/SimpleMessage".equals(aMessageClassName)) {
            aFieldName = "message";
            pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.CHECKCAST,
                                            aMessageClassName);
            aStackSize++;
          } else if ("org/apache/logging/log4j/message/ReusableSimpleMessage".equals(aMessageClassName)) {
            aFieldName = "charSequence";
            aFieldDescriptor = com.welbezo.bugtale.agent
                                  .org.objectweb.asm.Type.getDescriptor(CharSequence.class);
            pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.CHECKCAST,
                                            "org/apache/logging/log4j/message/ReusableSimpleMessage");
            aStackSize++;
          } else if ("org/apache/logging/log4j/message/ObjectMessage".equals(aMessageClassName)) {
            aFieldName = "objectString";
            pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.CHECKCAST,
                                            "org/apache/logging/log4j/message/ObjectMessage");
            aStackSize++;
          } else {
            pGeneratorAdapter.visitTypeInsn(com.welbezo.bugtale.agent
                                               .org.objectweb.asm.Opcodes.CHECKCAST,
                                            aMessageClassName);
            aStackSize++;
          }


          pGeneratorAdapter.visitLdcInsn(aFieldName);
          aStackSize++;


          pGeneratorAdapter.visitLdcInsn(aFieldDescriptor);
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


          pGeneratorAdapter.visitJumpInsn(com.welbezo.bugtale.agent
                                             .org.objectweb.asm.Opcodes.GOTO,
                                          aLabelForEnd);  // ---> .
          aStackSize++;                                   //      .

          pGeneratorAdapter.visitLabel(aLabelForNext);
        }


        pGeneratorAdapter.visitLabel(aLabelForNull);

        pGeneratorAdapter.visitInsn(com.welbezo.bugtale.agent
                                       .org.objectweb.asm.Opcodes.POP);
        aStackSize++;


        pGeneratorAdapter.visitLabel(aLabelForEnd);


        return(aStackSize);
    }

}
