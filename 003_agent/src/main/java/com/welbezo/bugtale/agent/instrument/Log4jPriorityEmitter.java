package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Pushes the level and the recorded arguments of a Log4j logging call
 * that is based on a Priority.
 */
final class Log4jPriorityEmitter implements CodeEmitter {

    private Log4jHook parent;
    private int levelVar;
    private int intVar;
    private int priorityVar;
    private String fieldName;

    /**
     * @param fieldName name of the static Priority field used when
     *   {@code priorityVar} is -1
     * @param intVar local loaded as an argument, or -1 to push null instead
     */
    protected Log4jPriorityEmitter(Log4jHook parent, String fieldName, int levelVar,
                                   int intVar, int priorityVar) {
        this.parent = parent;
        this.fieldName = fieldName;
        this.levelVar = levelVar;
        this.intVar = intVar;
        this.priorityVar = priorityVar;
    }

    /**
     * Pushes {@code priority.toInt()}.
     */
    @Override
    public final int pushLevel(MethodVisitor mv, int sc) {
        int insnCount = sc;

        insnCount = pushPriority(mv, insnCount);

        insnCount++;
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/log4j/Priority",
                           "toInt", "()I", false);

        return insnCount;
    }

    /**
     * Pushes the time, the level local, the logger, the priority and the
     * optional int local, then fills up with nulls.
     */
    @Override
    public final int pushRecordArgs(MethodVisitor mv, int insnCount) {
        int startCount = insnCount;

        insnCount = Log4jHook.pushCurrentTimeMillis(mv, insnCount);

        insnCount = Log4jHook.loadVar(mv, levelVar, insnCount);

        // logger
        insnCount = Log4jHook.loadVar(mv, 0, insnCount);

        insnCount = pushPriority(mv, insnCount);

        if (intVar != -1) {
            insnCount = Log4jHook.loadVar(mv, intVar, insnCount);
        } else {
            insnCount = Log4jHook.pushNull(mv, insnCount);
        }

        return parent.pushNulls(mv, 12 - (insnCount - startCount - 1), insnCount);
    }

    private int pushPriority(MethodVisitor mv, int sc) {
        int insnCount = sc;

        if (priorityVar != -1) {
            insnCount = Log4jHook.loadVar(mv, priorityVar, insnCount);
        } else {
            insnCount++;
            mv.visitFieldInsn(Opcodes.GETSTATIC, "org/apache/log4j/Priority",
                              fieldName, "Lorg/apache/log4j/Priority;");
        }

        return insnCount;
    }
}
