/*
 * Holds names and descriptors for two empty static methods, ts and fs, that instrumented code can
 * call, with TYPE giving the owner for those calls.
 */
package com.welbezo.bugtale.agent.license;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Defines the calls performed on the target application during transformations.
 */
public class RuntimeHooks {

    /**
     * Internal name of this class, owner of the try and finally callbacks.
     */
    public static final String TYPE = Type.getInternalName(RuntimeHooks.class);

    /**
     * Dummy callback for tries.
     */
    public static final String TRY_START = "ts";
    /**
     * These names and descriptors must match the methods below, or calls emitted with them fail at
     * runtime with NoSuchMethodError.
     */
    public static final String TRY_START_DESC = "()V";

    /**
     * Dummy callback for finallies.
     */
    public static final String FINALLY_START = "fs";
    public static final String FINALLY_START_DESC = "()V";

    /**
     * Dummy method for tries.
     */
    public static void ts() {

    }

    /**
     * Dummy method for finallies.
     */
    public static void fs() {

    }

}
