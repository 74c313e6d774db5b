/*
 * Static entry points for instrumented bytecode: each method passes its throwable, and any frame
 * data or instruction index, unchanged to EH or ThrowableHandler. The NAME and DESC constants give
 * the instrumentation what it needs to emit a static call to each method, with INTERNAL_NAME as
 * the owner.
 */
package com.welbezo.bugtale.agent.config.tvm;

import com.welbezo.bugtale.agent.config.ThrowableHandler;
import com.welbezo.bugtale.agent.exceptiontrack.tvm.EH;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public class N {

    /**
     * ASM internal form of this class name, with slashes rather than dots, which is the form a
     * method call's owner takes in bytecode.
     */
    public static final String INTERNAL_NAME = Type.getInternalName(N.class);

    /**
     * Each NAME and DESC pair must stay equal to its method's name and signature, or emitted calls
     * fail to link at run time.
     */
    public static final String CH_CATCH_HANDLER_NAME = "CHhC";
    public static final String CH_CATCH_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";

    /**
     * Lite variants take an int instruction index in place of the frame data object.
     */
    public static final String CH_CATCH_HANDLER_LITE_NAME = "CHhCL";
    public static final String CH_CATCH_HANDLER_LITE_DESC = "(Ljava/lang/Throwable;I)V";

    public static final String CH_FINALLY_HANDLER_NAME = "CHhF";
    public static final String CH_FINALLY_HANDLER_DESC = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";

    public static final String CH_FINALLY_HANDLER_LITE_NAME = "CHhFL";
    public static final String CH_FINALLY_HANDLER_LITE_DESC = "(Ljava/lang/Throwable;I)V";

    public static final String CH_THREAD_UNCAUGHT_HANDLER_NAME = "CHhTU";
    public static final String CH_THREAD_UNCAUGHT_HANDLER_DESC = "(Ljava/lang/Throwable;)V";

    public static final String EH_EX_HANDLER_NAME = "EHh";
    public static final String EH_EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";

    public static final String EH_CTOR_EX_HANDLER_NAME = "EHcH";
    public static final String EH_CTOR_EX_HANDLER_DESC = "(Ljava/lang/Throwable;)V";

    /**
     * Both counter hooks take no arguments and return nothing, hence the ()V descriptor.
     */
    public static final String EH_INCREMENT_EX_CTOR_COUNT_NAME = "EHieNCC";
    public static final String EH_INCREMENT_EX_CTOR_COUNT_DESC = "()V";

    public static final String EH_DECREMENT_EX_CTOR_COUNT_NAME = "EHdeNCC";
    public static final String EH_DECREMENT_EX_CTOR_COUNT_DESC = "()V";

    public static void EHh(Throwable throwable) {
        EH.h(throwable);
    }

    public static void EHcH(Throwable throwable) {
        EH.cH(throwable);
    }

    public static void EHieNCC() {
        EH.ieNCC();
    }

    public static void EHdeNCC() {
        EH.deNCC();
    }

    public static void CHhC(Throwable exception, Object frameData) {
        ThrowableHandler.handleThrowable(exception, frameData);
    }

    public static void CHhCL(Throwable exception, int instructionIndex) {
        ThrowableHandler.handleThrowableAtLevel(exception, instructionIndex);
    }

    public static void CHhF(Throwable exception, Object frameData) {
        ThrowableHandler.finishThrowable(exception, frameData);
    }

    public static void CHhFL(Throwable exception, int instructionIndex) {
        ThrowableHandler.finishThrowableAtLevel(exception, instructionIndex);
    }

    /**
     * Takes only the throwable, with no frame data or index.
     */
    public static void CHhTU(Throwable uncaughtThrowable) {
        ThrowableHandler.handleTopLevelThrowable(uncaughtThrowable);
    }
}
