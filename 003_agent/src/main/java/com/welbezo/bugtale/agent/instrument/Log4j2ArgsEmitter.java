package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Pushes the level and the recorded arguments of a Log4j 2 logging call.
 */
final class Log4j2ArgsEmitter implements CodeEmitter {

    private final boolean passesArray;
    private Log4j2Hook helper;

    private final int argCount;
    private final boolean hasThrowable;

    /**
     * @param argCount number of arguments passed to the logging call.
     * @param passesArray if the arguments are passed in local 5 as an array.
     */
    protected Log4j2ArgsEmitter(Log4j2Hook helper, boolean hasThrowable,
                                boolean passesArray, int argCount) {
        this.helper = helper;
        this.hasThrowable = hasThrowable;
        this.passesArray = passesArray;
        this.argCount = argCount;
    }

    /**
     * Pushes {@code level.intLevel()} of the Level in local 2.
     */
    @Override
    public final int pushLevel(MethodVisitor mv, int sc) {
        int insnCount = sc;

        insnCount++;
        mv.visitVarInsn(Opcodes.ALOAD, 2);

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/logging/log4j/Level",
                "intLevel", "()I", false);

        return insnCount;
    }

    /**
     * Pushes the time, locals 0, 3, 2 and 4, the optional local 5, the
     * argument count and the arguments, then fills up with nulls.
     */
    @Override
    public final int pushRecordArgs(MethodVisitor mv, int count) {
        int insnCount = count;

        insnCount = Log4j2Hook.pushCurrentTimeMillis(mv, insnCount);

        insnCount = Log4j2Hook.loadVar(mv, 0, insnCount);
        insnCount = Log4j2Hook.loadVar(mv, 3, insnCount);
        insnCount = Log4j2Hook.loadVar(mv, 2, insnCount);

        insnCount = Log4j2Hook.loadVar(mv, 4, insnCount);

        // push local 5 or null
        insnCount = helper.pushOptionalArg(mv, 5, hasThrowable, insnCount);

        // number of argument slots pushed so far
        int argSlots = 6;

        if (passesArray) {
            // passing it in directly as an array
            argSlots++;
            insnCount = Log4j2Hook.boxInt(mv, -1, insnCount);
            argSlots++;
            insnCount++;
            // array arg
            mv.visitVarInsn(Opcodes.ALOAD, 5);

        } else {
            argSlots++;
            int lengths = Math.min(argCount, 5);
            insnCount = Log4j2Hook.boxInt(mv, lengths, insnCount);

            for (int i = 0; i < lengths; i++) {
                argSlots++;
                insnCount++;
                // arg
                mv.visitVarInsn(Opcodes.ALOAD, i + 5);
            }
        }

        // fill the remaining slots with null
        insnCount = helper.pushNulls(mv, 12 - argSlots, insnCount);

        return insnCount;
    }
}
